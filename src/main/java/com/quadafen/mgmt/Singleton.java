/*
 * Supplies one fixed value. Closing it closes that value only when the value is itself a
 * SafeCloseable.
 */
package com.quadafen.mgmt;

import com.quadafen.functional.Supplier;

public class Singleton<T> implements Supplier<T>, SafeCloseable {
	private final T value;

	public Singleton(T value) {
		this.value = value;
	}

	@Override
	public T get() {
		return value;
	}

	@Override
	public void close() {
		if (this.value instanceof SafeCloseable) {
			((SafeCloseable) this.value).close();
		}
	}

	@Override
	public String toString() {
		return "Singleton<" + value + ">";
	}
}
