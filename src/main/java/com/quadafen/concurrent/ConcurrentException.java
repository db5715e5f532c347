/*
 * An unchecked exception carrying an InterruptedException as its cause, so blocking calls need not
 * declare checked throws.
 */
package com.quadafen.concurrent;

public class ConcurrentException extends RuntimeException {
    private static final long serialVersionUID = -6099181504713521371L;

    public ConcurrentException(InterruptedException cause) {
        super(cause);
    }
}
