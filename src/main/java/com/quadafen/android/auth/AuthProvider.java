/*
 * Holds an MVPD provider's id and display name as a serializable value and derives a hashed
 * provider code from the id. Instances come from make, which rejects inputs already shaped like an
 * MD5 hex string, while NO_NAME uses the private constructor directly with empty strings.
 */
package com.quadafen.android.auth;

import com.quadafen.util.Utils;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class AuthProvider implements Serializable {
    private static final long serialVersionUID = 4068722497036695002L;

    private static final Pattern WHITESPACE = Pattern.compile("[ \t\n]+");
    private static final Pattern MD5_PATTERN = Pattern.compile("[a-fA-F0-9]{32}");
    private static final Charset CHARACTER_SET = Charset.forName("UTF-8");

    public static final AuthProvider NO_NAME = new AuthProvider("", "");

    private final String id;
    private final String displayName;

    public static AuthProvider make(String id, String displayName) {
        Utils.requireArgument("id", id);
        Utils.requireArgument("displayName", displayName);

        // Rejects values of exactly 32 hex characters, which include the output of
        // getHashedProviderCode, so a hashed code cannot be passed back in as an id.
        if (MD5_PATTERN.matcher(id).matches() || MD5_PATTERN.matcher(displayName).matches()) {
            throw new IllegalArgumentException("MVPDProvider data cannot be md5 hashed.");
        }
        return new AuthProvider(id, displayName);
    }

    private AuthProvider(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHashedProviderCode() {
        // An empty id, as in NO_NAME, yields an empty code instead of a hash.
        if ("".equals(id)) {
            return "";
        }

        // The id is lowercased and stripped of spaces, tabs and newlines first, so "Foo Bar" and
        // "foobar" hash identically.
        return md5(WHITESPACE.matcher(id.toLowerCase()).replaceAll(""));
    }

    private static String md5(String input) {
        String result = input.trim();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(result.getBytes(CHARACTER_SET));
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder(digest.length << 1);
            for (byte digestByte : digest) {
                // Each byte becomes two lowercase hex digits, high nibble first; masking before
                // the shift avoids sign extension, so byte 0xA3 gives 'a' then '3'.
                hexString.append(Character.forDigit((digestByte & 0xf0) >> 4, 16));
                hexString.append(Character.forDigit(digestByte & 0x0f, 16));
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException ignored) {
            // Yields an empty string, the same as for an empty id, if the platform lacks MD5.
            result = "";
        }
        return result;
    }
}
