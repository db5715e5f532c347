/*
 * Implements AuthBridge by sharing one pending or recently completed auth future among callers and
 * settling it from outside. fetchAuthInfo registers a new future when none is reusable, posts
 * requestTokenMethod to the main looper and arms a Timer timeout. The token source then calls
 * authInfoProvided or authInfoFailed to settle it, and the timeout calls authInfoFailed if neither
 * came first. getAuthInfo waits on that same future. authCall, authCallPending and
 * authCallTimestamp are updated together under mutex, and when the bridge is inactive or auth is
 * not required, both getAuthInfo and fetchAuthInfo yield AuthInfo.NO_AUTH.
 */
package com.quadafen.android.auth;

import android.os.Looper;

import com.quadafen.android.concurrent.WeakHandler;
import com.quadafen.concurrent.SettableSignallingFuture;
import com.quadafen.concurrent.SignallingExecutors;
import com.quadafen.concurrent.SignallingFuture;
import com.quadafen.functional.Supplier;
import com.quadafen.log.PLog;
import com.quadafen.util.PlayerException;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AuthBridgeImpl implements AuthBridge {

    private static final String TAG = AuthBridgeImpl.class.getName();

    /**
     * Milliseconds a successfully completed auth call stays reusable.
     */
    private static final int DEFAULT_AUTH_CACHE_TIME = 5000;
    /**
     * Milliseconds a pending call may wait before the timer fails it.
     */
    private static final int DEFAULT_AUTH_REQUEST_TIMEOUT = 15000;

    /**
     * Guards authCall, authCallPending and authCallTimestamp, which must change together so
     * fetchAuthInfo never sees a settled future still marked pending.
     */
    private final Object mutex = new Object();
    private boolean active;

    private final Runnable requestTokenMethod;
    private final WeakHandler handler;
    private final Timer timer;
    private final Supplier<AuthProvider> authProviderSupplier;
    /**
     * The shared future handed to callers until it expires or fails; once set it is replaced but
     * never cleared.
     */
    private SettableSignallingFuture<AuthInfo> authCall;
    /**
     * True from registration until authInfoProvided or authInfoFailed settles authCall; while
     * true, authCall is reused regardless of its age.
     */
    private boolean authCallPending;
    /**
     * Wall-clock time of the last successful completion; it is set to 0 on failure so a failed
     * call falls outside the cache window.
     */
    private long authCallTimestamp;
    private final long authRequestTimeout;
    private final long authCacheTime;

    public AuthBridgeImpl(Runnable requestTokenMethod,
                          Supplier<AuthProvider> authProviderSupplier) {
        this(requestTokenMethod, authProviderSupplier, DEFAULT_AUTH_CACHE_TIME, TimeUnit.MILLISECONDS, DEFAULT_AUTH_REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    public AuthBridgeImpl(Runnable requestTokenMethod,
                          Supplier<AuthProvider> authProviderSupplier,
                          int authCacheTime, TimeUnit authCacheTimeUnit,
                          int authRequestTimeout, TimeUnit authRequestTimeoutUnit) {
        this.handler = new WeakHandler(Looper.getMainLooper());
        // The Timer runs its tasks on its own background thread, so timeouts settle futures off
        // the main thread.
        this.timer = new Timer();
        this.authProviderSupplier = authProviderSupplier;

        // Both durations are normalised to milliseconds; for example, 5 with TimeUnit.SECONDS
        // becomes 5000.
        this.authCacheTime = authCacheTimeUnit.toMillis(authCacheTime);
        this.authRequestTimeout = authRequestTimeoutUnit.toMillis(authRequestTimeout);
        this.requestTokenMethod = requestTokenMethod;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean getActive() {
        return this.active;
    }

    /**
     * Returns the currently selected MVPDProvider information for the user.  If no provider has been selected,
     * returns a provider with empty id and display name.
     */
    public AuthProvider getCurrentProvider() {
        AuthProvider p = authProviderSupplier.get();
        if (p == null) {
            p = AuthProvider.NO_NAME;
        }

        return p;
    }

    /**
     * Returns the {@link AuthInfo} information for the use case, waiting for the pending auth call.
     * If the call was successful, the {@link AuthInfo} object contained in the future will be returned,
     * If the call was unsuccessful, an Exception will be thrown.
     */
    public AuthInfo getAuthInfo(boolean authRequired) throws PlayerException {
        PLog.v(TAG, String.format("getAuthInfo(authRequired=%b), active=%b", authRequired, active));
        try {
            // Waits on the shared future only when the bridge is active and auth is required;
            // otherwise it returns NO_AUTH at once.
            return (active && authRequired) ? fetchAuthInfo(true).get() : AuthInfo.NO_AUTH;
        } catch (RuntimeException e) {
            throw PlayerException.make(AUTH_ERROR, e);
        }
    }

    /**
     * Returns a future for the {@link AuthInfo} information for the use case, reusing a pending or
     * still cached auth call when there is one.
     */
    public SignallingFuture<AuthInfo> fetchAuthInfo(boolean authRequired) {
        PLog.v(TAG, String.format("fetchAuthInfo(authRequired=%b): active=%b", authRequired, active));
        if (active && authRequired) {
            // A completed call is reusable if it finished after this instant; with the 5000 ms
            // default, a call completed at t=100000 is reused at t=104000 (threshold 99000) but
            // replaced at t=106000 (threshold 101000).
            final long expiryThreshold = System.currentTimeMillis() - authCacheTime;
            final SettableSignallingFuture<AuthInfo> call;
            synchronized (mutex) {
                if (authCall != null && (authCallPending || authCallTimestamp > expiryThreshold)) {
                    PLog.d(TAG, "fetchAuthInfo: Reusing existing auth call");
                    return authCall;
                } else {
                    PLog.d(TAG, "fetchAuthInfo: Registering new auth call");
                    // The new future is published under the lock before the request is posted, so
                    // callers arriving in this window join it instead of starting another.
                    authCall = call = new SettableSignallingFuture<>();
                    authCallPending = true;
                }
            }
            // requestTokenMethod runs on the main looper, and its result comes back through
            // authInfoProvided or authInfoFailed.
            handler.post(requestTokenMethod::run);
            timer.schedule(new TimerTask() {
                @Override public void run() {
                    synchronized (mutex) {
                        // Comparing with the captured call keeps a late timer from failing a newer
                        // request that replaced this one; authInfoFailed re-enters mutex, which
                        // Java monitors allow.
                        if (authCall == call && authCallPending) {
                            authInfoFailed(new TimeoutException("Waited more than " + authRequestTimeout + "ms"));
                        }
                    }
                }
            }, authRequestTimeout);
            PLog.i(TAG, "AuthInfo requested");
            return call;
        } else {
            return SignallingExecutors.completedFuture(AuthInfo.NO_AUTH);
        }
    }

    public void authInfoProvided(AuthProvider mvpdProvider, AuthToken authToken) {
        PLog.v(TAG, String.format("authInfoProvided(%s, %s)", mvpdProvider, authToken));
        // The check outside the lock skips tokens that arrive when nothing is pending; it is
        // repeated under mutex because a timeout or failure may settle the call in between.
        if (authCallPending) {
            // Wraps the two arguments in an anonymous AuthInfo that returns them unchanged.
            final AuthInfo authInfo = new AuthInfo() {
                @Override public AuthProvider getMvpdProvider() {
                    return mvpdProvider;
                }
                @Override public AuthToken getAuthToken() {
                    return authToken;
                }
            };
            final long timestamp = System.currentTimeMillis();
            PLog.v(TAG, String.format("authInfoProvided: reset timestamp to %d; info expires at %d", timestamp, authCacheTime + timestamp));
            synchronized (mutex) {
                if (authCallPending && authCall != null) {
                    authCallPending = false;
                    authCall.set(authInfo);
                    // This timestamp starts the cache window that fetchAuthInfo checks.
                    authCallTimestamp = timestamp;
                }
            }
            PLog.i(TAG, "AuthInfo provided: " + authInfo);
        }
    }

    public void authInfoFailed(Throwable throwable) {
        PLog.v(TAG, "authInfoFailed()");
        if (authCallPending) {
            PLog.v(TAG, "authInfoFailed: reset timestamp to 0; info expires immediately");
            synchronized (mutex) {
                if (authCallPending && authCall != null) {
                    authCallPending = false;
                    // The cause is wrapped with AUTH_ERROR, so holders of the future see a
                    // PlayerException whatever failed, including the timer's TimeoutException.
                    authCall.setException(PlayerException.make(AUTH_ERROR, throwable));
                    authCallTimestamp = 0;
                }
            }
        }
    }
}
