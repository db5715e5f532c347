/*
 * Produces weak references and attaches the shared queue only to AutoCloseable referents. update()
 * handles at most one polled reference per call, while close() keeps polling until the queue is
 * empty.
 */
package com.quadafen.mgmt;

import com.quadafen.functional.Optional;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class WeakReferenceCloser implements Updatable, SafeCloseable {
	private final ReferenceQueue<SafeCloseable> referenceQueue = new ReferenceQueue<>();

	@SuppressWarnings("unchecked")
	public <T> WeakReference<T> produce(T t) {
		// Any other referent gets a plain weak reference, which this closer never sees again.
		return t instanceof AutoCloseable
			? new WeakReference<T>(t, (ReferenceQueue<? super T>) (ReferenceQueue<?>) referenceQueue)
			: new WeakReference<>(t);
	}

	@Override
	public void update() {
		serviceQueue();
	}

	@Override
	public void close() {
		while (serviceQueue()) {
		}
	}

	/**
	 * Closes the referent of the next enqueued reference, if any; returns whether one was handled.
	 */
	@SuppressWarnings("unchecked")
	private boolean serviceQueue() {
		return Optional.ofNullable(referenceQueue.poll())
			.transform(Reference::get)
			.with(closeable -> {
				try {
					closeable.close();
				}
				catch (RuntimeException e) {
					// The exception propagates out of serviceQueue, which also ends a drain loop
					// inside close().
					throw new RuntimeException("Failed to close object", e);
				}
			})
			.isPresent();
	}
}
