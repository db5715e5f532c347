package com.quadafen.concurrent;

import com.quadafen.functional.Consumer;

public abstract class StickySignal$<T> implements Signal<T> {
    public static Signal notify(StickySignal self, Consumer callback) {
        return self.notify(callback);
    }
}
