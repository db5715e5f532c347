package com.quadafen.util;

/**
 * For string values temporarily containing tokens denoted as "{value}", this class allows the user
 * to place custom values to replace specific tokens.
 */
public class TokenReplacer {

    private final StringBuilder sb;

    public TokenReplacer(String source) {
        sb = new StringBuilder(source);
    }

    /**
     * Replaces the first token in the current string with the given value, if that token's name
     * equals the given key.
     * 
     * @param key the name of the token to replace.
     * @param value the new value.
     * @return itself for method chaining.
     */
    public TokenReplacer replaceAll(String key, Object value) {
        // Only the first brace pair in the current text is examined. If its name differs from key,
        // nothing changes even when a later token matches. Example: "{a}{b}" with key "b" stays
        // unchanged. Chaining "a" to 1, then "b" to 2, yields "12".
        int startpos = sb.indexOf("{");
        if (startpos != -1) {
            int endpos = sb.indexOf("}", startpos + 1);
            if (endpos != -1) {
                String token = sb.substring(startpos + 1, endpos);
                if (key.equals(token)) {
                    // value.toString() is called when the token matches, so value must be non-null
                    // then.
                    sb.replace(startpos, endpos + 1, value.toString());
                }
            }
        }
        return this;
    }

    /**
     * Creates a string from the current state.
     * 
     * @return the string.
     */
    public String build() {
        return sb.toString();
    }

}
