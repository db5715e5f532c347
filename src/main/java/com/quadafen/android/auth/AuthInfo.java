package com.quadafen.android.auth;

public interface AuthInfo {
    /**
     * Placeholder used when auth is inactive or not required. It holds an empty provider and an
     * empty token.
     */
    AuthInfo NO_AUTH = new AuthInfo() {
        @Override
        public AuthProvider getMvpdProvider() {
            return AuthProvider.NO_NAME;
        }

        @Override
        public AuthToken getAuthToken() {
            return AuthToken.NO_TOKEN;
        }
    };

    /**
     * The authentication provider chosen by the user.
     */
    public AuthProvider getMvpdProvider();

    /**
     * The authentication token issued from the provider.
     */
    public AuthToken getAuthToken();
}
