/*
 * Tracks whether an object is in its clean, reset state. Subclasses call beforeInitialize, which
 * throws IllegalStateException once the object is dirty, and then call afterInitialize to mark it
 * dirty. reset runs doReset and then marks the object clean again.
 */
package com.quadafen.mgmt;

public abstract class AbstractResettable implements Resettable {

    private boolean clean;
// ------------------------------------------>> INSTANCE INITIALIZATION
    {
        clean = true;
    }
// ------------------------------------------>> INSTANCE INITIALIZATION
    public AbstractResettable() {
    }
// ------------------------------------------>> METHODS

    protected void beforeInitialize() {
        if(!clean) {
            throw new IllegalStateException("Cannot modify unclean Resettable object");
        }
    }

    protected void afterInitialize() {
        clean = false;
    }

    @Override
    public boolean isClean() {
        return clean;
    }

    @Override
    public void reset() {
        doReset();
        clean = true;
    }

    protected abstract void doReset();
}
