/*
 * A single-method hook that RetryThrottler and WeakReferenceCloser implement for housekeeping
 * passes.
 */
package com.quadafen.mgmt;

@FunctionalInterface
public interface Updatable {
	void update();
}
