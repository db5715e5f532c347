/*
 * Double-checked locking: made is volatile and written after value, so a thread that reads it as
 * true also sees the value.
 */
package com.quadafen.mgmt;

import com.quadafen.functional.Supplier;

//computes its value on the first get(), once
public class Lazy<T> implements Supplier<T>, SafeCloseable {
	private final Supplier<T> supplier;
	private volatile boolean made;
	private T value;

	public Lazy(Supplier<T> supplier) {
		this.supplier = supplier;
	}

	@Override
	public T get() {
		if (!made) {
			synchronized (this) {
				if (!made) {
					value = supplier.get();
					made = true;
				}
			}
		}
		return value;
	}

	@Override
	public synchronized void close() {
		// Never runs the supplier; an unmade value is left alone.
		if (made && this.value instanceof SafeCloseable) {
			((SafeCloseable) this.value).close();
		}
	}

	@Override
	public String toString() {
		return "Lazy<" + (made ? value : "unmade") + ">";
	}
}
