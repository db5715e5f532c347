/*
 * Exercises LoadingManager's stack of token-named frames. push adds a state under a token, pop
 * removes that token's frame and every frame above it, and currentLoaderState reports the top
 * state, signalling only when it changes.
 */
package com.quadafen.android.player;

import static com.quadafen.android.player.LoadingManager.State.ACTIVE;
import static com.quadafen.android.player.LoadingManager.State.BUSY;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The loading token stack behind the spinner. */
public class LoadingManagerTest {

    private final LoadingManager loading = new LoadingManager();

    @Test
    public void popUnwindsToTheFrameBelowItsTokenAndSignalsEachChange() {
        List<LoadingManager.State> signalled = new ArrayList<>();
        loading.currentLoaderState.notify(signalled::add);
        loading.push(BUSY, "enqueue");
        loading.push(BUSY, "stalled");
        loading.push(ACTIVE, "clip");

        loading.pop("stalled"); // takes "clip" above it too
        assertEquals(BUSY, loading.currentLoaderState.get());
        loading.pop("clip"); // already gone: nothing changes
        loading.pop("enqueue");
        // Only four signals: the second BUSY push and the pop of the already-removed token change
        // nothing. Popping the last frame leaves ACTIVE, as the next test also shows.
        assertEquals(List.of(BUSY, ACTIVE, BUSY, ACTIVE), signalled);
    }

    @Test
    public void aTokenOnTheStackIsNotPushedAgain() {
        loading.push(BUSY, "enqueue");
        // The token is already on the stack, so this push is ignored; the single pop below empties
        // the stack.
        loading.push(ACTIVE, "enqueue");
        assertEquals(BUSY, loading.currentLoaderState.get());
        loading.pop("enqueue");
        assertEquals(ACTIVE, loading.currentLoaderState.get());
    }
}
