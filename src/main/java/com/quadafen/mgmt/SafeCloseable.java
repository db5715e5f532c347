/*
 * A Closeable whose close() declares no checked IOException.
 */
package com.quadafen.mgmt;

import java.io.Closeable;

@FunctionalInterface
public interface SafeCloseable extends Closeable {
	@Override
	void close();
}
