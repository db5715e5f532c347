/*
 * Runs keyed actions and enforces exponential backoff after failures. A RuntimeException from an
 * action records a failure for its key. While that failure's window is open, further attempts
 * throw FailureTooRecentException carrying the last cause, and the action is not run. Success
 * removes the key. update() drops records whose window has passed. Each read-modify-write takes
 * the map's own monitor.
 */
package com.quadafen.mgmt;

import com.quadafen.functional.Supplier;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class RetryThrottler implements Updatable {
	private final Map<Object, FailureRecord> retrySleeps = new ConcurrentHashMap<>(10);
	private final long startingRetryInterval;

	public RetryThrottler(int startingRetryInterval, TimeUnit unit) {
		// Stored in milliseconds, and the conversion truncates, so 1500 microseconds becomes 1 ms.
		this.startingRetryInterval = TimeUnit.MILLISECONDS.convert(startingRetryInterval, unit);
	}

	public void throttle(final Object key, final Runnable action) {
		throttle(key, new Supplier<Void>() {
			@Override
			public Void get() {
				action.run();
				return null;
			}
		});
	}

	public <T> T throttle(Object key, Supplier<T> action) {
		FailureRecord previous = getRecentFailure(key);

		if (previous != null && isRecent(previous)) {
			throw new FailureTooRecentException(key, previous);
		}

		try {
			final T result = action.get();
			// Clearing the key means the next failure starts again from the base interval.
			retrySleeps.remove(key);
			return result;
		}
		catch (RuntimeException e) {
			putRecentFailure(key, e);
			throw e;
		}
	}

	private static class FailureRecord {
		private final long nextRetryAt;
		private final int count;
		private final Throwable cause;

		FailureRecord(long nextRetryAt, int count, Throwable cause) {
			this.nextRetryAt = nextRetryAt;
			this.count = count;
			this.cause = cause;
		}
	}

	private boolean isRecent(FailureRecord previous) {
		return previous != null && System.currentTimeMillis() < previous.nextRetryAt;
	}

	private FailureRecord getRecentFailure(Object key) {
		synchronized (retrySleeps) {
			FailureRecord previous = retrySleeps.get(key);

			if (!isRecent(previous)) {
				// kept until the retry succeeds, so a failing retry backs off further
				previous = null;
			}

			return previous;
		}
	}

	private void putRecentFailure(Object key, Throwable cause) {
		synchronized (retrySleeps) {
			FailureRecord previous = retrySleeps.get(key);

			// The window doubles with each consecutive failure. With a 100 ms start, the first
			// failure waits 100 ms (count 1), the next 100<<1 = 200 ms (count 2), and then 400 ms.
			retrySleeps.put(key, previous != null
				? new FailureRecord(System.currentTimeMillis() + (startingRetryInterval << previous.count), previous.count + 1, cause)
				: new FailureRecord(System.currentTimeMillis() + startingRetryInterval, 1, cause));
		}
	}

	@Override
	public void update() {
		for (Object key : new HashSet<>(retrySleeps.keySet())) {
			synchronized (retrySleeps) {
				// We put this in inside the loop in order to allow other threads breathing room
				FailureRecord previous = retrySleeps.get(key);
				// Dropping an expired record resets the backoff, so a key's next failure waits
				// only the starting interval again.
				if (previous != null && !isRecent(previous)) {
					retrySleeps.remove(key);
				}
			}
		}
	}

	public static class FailureTooRecentException extends RuntimeException {
		private static final long serialVersionUID = -7914887997686810553L;
		public final Object key;

		public FailureTooRecentException(Object key, FailureRecord previous) {
			super(String.format("Request with matching URL failed too recently; retrying in %s ms (key=%s)", previous.nextRetryAt - System.currentTimeMillis(), key), previous.cause);
			this.key = key;
		}
	}
}
