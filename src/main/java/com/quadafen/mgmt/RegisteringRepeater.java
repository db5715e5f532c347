/*
 * Fans each call made on one interface out to a set of registered delegates. The constructor
 * builds a proxy whose handler copies the delegate set under its lock and then invokes the method
 * on each copy entry in registration order. It logs a delegate's failure and carries on with the
 * next one. get() hands out that proxy wrapped with the executor. Register, unregister and close
 * are submitted to the same executor and change the set under the same lock.
 */
package com.quadafen.mgmt;

import com.quadafen.concurrent.Concurrency;
import com.quadafen.concurrent.SignallingExecutor;
import com.quadafen.concurrent.SignallingExecutors;
import com.quadafen.log.PLog;
import com.quadafen.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RegisteringRepeater<T> implements Delegator<T> {
	/**
	 * Insertion order fixes the dispatch order, and registering a delegate that is already present
	 * has no effect.
	 */
	private final Set<T> delegates = new LinkedHashSet<>();
	private final T proxyDelegate;
	private final SignallingExecutor executor;
	private final String TAG;

	public RegisteringRepeater(Class<T> type) {
		this(type, SignallingExecutors.signallingExecutor(Concurrency.sameThreadExecutor()));
	}

	public RegisteringRepeater(Class<T> type, SignallingExecutor executor) {
		this.executor = executor;

		TAG = String.format("%s<%s>", getClass().getSimpleName(), type.getSimpleName());

		T delegate = Utils.simpleProxy(type, new Utils.ObjectInvocationHandler() {
			@Override
			protected Object doInvoke(Object proxy, Method method, Object... args) throws Throwable {
				List<T> delegatesCopy;
				synchronized (delegates) {
					// Iterating over a snapshot lets delegates register or unregister during a
					// dispatch without a ConcurrentModificationException, and the lock is not held
					// while delegates run.
					delegatesCopy = new ArrayList<>(delegates);
				}
				for (final T delegate : delegatesCopy) {
					try {
						method.invoke(delegate, args);
					} catch (IllegalAccessException e) {
						PLog.w(TAG, "Failed to execute downstream method for " + method.getName(), e);
					} catch (RuntimeException e) {
						PLog.w(TAG, "Failed to execute downstream method for " + method.getName(), e);
					} catch (InvocationTargetException e) {
						// The delegate itself threw; log the underlying cause
						PLog.w(TAG, "Failed to execute downstream method for " + method.getName(), e.getTargetException());
					}
				}
				return null;
			}
		});

		this.proxyDelegate = SignallingExecutors.threadpoolDelegate(delegate, executor);
	}

	public T get() {
		return this.proxyDelegate;
	}

	/**
	 * Set changes take the same monitor as the snapshot in the proxy handler, so a copy never sees
	 * a half-applied change.
	 */
	private Runnable doSynchronized(final Runnable runnable) {
		return new Runnable() {
			@Override
			public void run() {
				synchronized (delegates) {
					runnable.run();
				}
			}
		};
	}

	@Override
	public void registerDelegate(final T delegate) {
		// The change takes effect only when the executor runs the task, not necessarily before
		// this method returns.
		this.executor.submit(doSynchronized(new Runnable() {
			@Override
			public void run() {
				delegates.add(delegate);
			}
		}));
	}

	@Override
	public void unregisterDelegate(final T delegate) {
		this.executor.submit(doSynchronized(new Runnable() {
			@Override
			public void run() {
				delegates.remove(delegate);
			}
		}));
	}

	@Override
	public void close() {
		this.executor.submit(doSynchronized(delegates::clear));
	}

	@Override
	public String toString() {
		return TAG;
	}
}
