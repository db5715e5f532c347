/*
 * Builds the tvemediatoken cookie value by prefixing the token from an AuthInfo with the cookie
 * name.
 */
package com.quadafen.android.player.util;

import com.quadafen.android.auth.AuthInfo;

public final class Auth {
    private static final String TVE_COOKIE_PREFIX = "tvemediatoken=";

    public static String getAuthCookie(final AuthInfo authInfo) {
        return TVE_COOKIE_PREFIX + authInfo.getAuthToken();
    }

    private Auth() {
    }
}
