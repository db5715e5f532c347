package com.quadafen.concurrent;

import com.quadafen.functional.Consumer;

/**
 * Interface for defining a {@link Signal} that is always able to transition the state of its subscribers. Implementations
 * must guarantee that {@code immediate == false} still transitions subscribers to subsequent state.
 *
 */
public interface StickySignal<T> extends Signal<T> {
    @Override
    StickySignal<T> notify(Consumer<T> callback);

    /**
     * Notifies the given callback of future signals or changes in state.
     *
     * @param immediate {@code true} if the state should be applied immediately on subscription, {@code false} indicates
     * the next change in state.
     */
    StickySignal<T> notify(boolean immediate, Consumer<T> callback);

    /**
     * Raw-typed helper that forwards to the single-argument notify, so the callback sees only
     * later changes, not the current state.
     */
    public static Signal notify(StickySignal self, Consumer callback) {
        return self.notify(callback);
    }
}
