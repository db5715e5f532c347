package com.quadafen.mgmt;

/**
 * This is just an abstract base-class for use with {@link ReflectiveCloser}.
 */
public abstract class ResourceOwner implements SafeCloseable {
	private final ReflectiveCloser reflectiveCloser = new ReflectiveCloser(this);

	@Override
	public final void close() {
		// Subclass cleanup runs before the reflective close, so it can still use those resources.
		doClose();
		reflectiveCloser.close();
	}

	/**
	 * This is called before the automated closing happens.
	 */
	protected abstract void doClose();
}
