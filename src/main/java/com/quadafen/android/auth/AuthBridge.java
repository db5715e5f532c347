package com.quadafen.android.auth;

import com.quadafen.android.R;
import com.quadafen.concurrent.SignallingExecutors;
import com.quadafen.concurrent.SignallingFuture;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.PlayerException;

/**
 * Bridge between the player and the app that supplies auth tokens; the player asks for AuthInfo,
 * and the app answers through authInfoProvided or authInfoFailed.
 */
public interface AuthBridge {
    /**
     * Authorization failed
     */
    ErrorCode AUTH_ERROR = new ErrorCode("AUTH_ERROR", "Authorization failed", R.string.auth_error);

    /**
     * No-op bridge. It is never active, every fetch completes at once with AuthInfo.NO_AUTH, and
     * results passed to authInfoProvided or authInfoFailed are dropped.
     */
    AuthBridge NO_BRIDGE = new AuthBridge() {
        @Override
        public boolean getActive() {
            return false;
        }
        @Override
        public void setActive(boolean active) { }
        @Override
        public AuthProvider getCurrentProvider() {
            return AuthProvider.NO_NAME;
        }

        @Override
        public SignallingFuture<AuthInfo> fetchAuthInfo(boolean authRequired) {
            return SignallingExecutors.completedFuture(AuthInfo.NO_AUTH);
        }

        @Override
        public void authInfoProvided(AuthProvider mvpdProvider, AuthToken authToken) { }
        @Override
        public void authInfoFailed(Throwable throwable) { }

        @Override
        public AuthInfo getAuthInfo(boolean authRequired) { return AuthInfo.NO_AUTH; }
    };

    /**
     * Returns the {@link AuthInfo} information for the use case, waiting for the pending auth call.
     * If the call was successful, the {@link AuthInfo} object contained in the future will be returned,
     * If the call was unsuccessful, an Exception will be thrown.
     */
    AuthInfo getAuthInfo(boolean authRequired)  throws PlayerException;

    /**
     * Returns a future for the {@link AuthInfo} information for the use case, which fails if no
     * authorization is available.
     */
    public SignallingFuture<AuthInfo> fetchAuthInfo(boolean authRequired);

    /**
     * Signals to Authorization that Auth Info has been successfully captured.
     */
    void authInfoProvided(AuthProvider mvpdProvider, AuthToken authToken);

    /**
     * Signals to Authorization that Auth Info failed and to fail all listeners.
     * @param throwable The reason the auth call failed.
     */
    void authInfoFailed(Throwable throwable);

    /**
     * Indicate if the token acquired from the client has to be sent during playback.
     */
    void setActive(boolean active);

    /**
     * Checks if the token obtained from callers is going to be used on playback.
     */
    boolean getActive();

    /**
     * Returns current MVPD provider information for the user.
     */
    public AuthProvider getCurrentProvider();
}
