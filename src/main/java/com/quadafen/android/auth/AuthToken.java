/*
 * Wraps a token string as a serializable value whose toString yields the raw string; NO_TOKEN
 * holds an empty string.
 */
package com.quadafen.android.auth;

import java.io.Serializable;

public class AuthToken implements Serializable {
    private static final long serialVersionUID = 1761492915724505869L;

    public static final AuthToken NO_TOKEN = new AuthToken("");

    private final String value;

    /**
     * No validation is applied to the token.
     */
    public static AuthToken make(final String token) {
        return new AuthToken(token);
    }

    private AuthToken(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
