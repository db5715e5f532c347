package com.quadafen.util;

import com.quadafen.log.PLog;

import java.util.Collection;
import java.util.Map;
import java.util.MissingFormatArgumentException;

/**
 * String utility class.
 */
public final class Strings {

    private static final String TAG = Strings.class.getName();

    /**
     * Checks if the given string is empty. That is the string is either null or contains only of
     * whitespaces.
     * 
     * @param s the string to be checked.
     * @return <code>true</code> if the string is considered empty.
     */
    public static boolean isEmpty(String s) {
        // Whitespace-only input counts as empty, e.g. "  " returns true.
        return s == null || s.trim().isEmpty();
    }

    /**
     * Checks if two string are equal. That is also true if both are <code>null</code>.
     * 
     * @param s1 the first string.
     * @param s2 the second string.
     * @return true if they are equal.
     */
    public static boolean equals(CharSequence s1, CharSequence s2) {
        if (s1 == null && s2 == null) {
            return true;
        }
        else if (s1 == null || s2 == null) {
            return false;
        }
        else {
            // Compares characters only, so a String and a StringBuilder with the same content are
            // equal.
            return s1.toString().contentEquals(s2);
        }
    }

    /**
     * Returns the first String in a list of Strings that is not empty as per
     * {@link Strings#isEmpty(String)}.
     * 
     * @param strings List of strings to search
     * @return First non-empty string, null if none present.
     */
    public static String getFirstNonEmptyString(String... strings) {
        // Null and blank entries are skipped. Calling with no arguments also returns null.
        for (String s : strings) {
            if (!isEmpty(s)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Calls {@link String#format(String, Object...)} in order to format a String and handles
     * <code>MissingFormatArgumentException</code>s gracefully.
     * 
     * @param pattern the format string.
     * @param arguments arguments referenced by the format specifiers in the format string.
     * @return the formatted string, or an empty string if invalid format specifiers were passed.
     */
    public static String format(String pattern, Object... arguments) {
        // Only MissingFormatArgumentException is caught. Other format exceptions still propagate
        // to the caller.
        try {
            return String.format(pattern, arguments);
        }
        catch (MissingFormatArgumentException e) {
            PLog.e(TAG, String.format(
                    "String format failed due to mismatched arguments (pattern=%s, args=%s)", pattern, arguments), e);
            // The empty string on failure cannot be told apart from a pattern that legitimately
            // formats to "".
            return "";
        }
    }

    /**
     * Generates a meaningful human readable string for the given collection. Note that this method
     * may block for <b>a very long time</b> when called on an enormous or cyclic collection!
     * 
     * @param collection collection to print out.
     * @return human readable collection string.
     */
    public static String printCollection(@SuppressWarnings("rawtypes") Collection collection) {
        StringBuilder sb = new StringBuilder();
        printCollectionRec(sb, collection);
        return sb.toString();
    }

    /**
     * Generates a meaningful human readable string for the given map. Note that this method may
     * block for <b>a very long time</b> when called on an enormous or cyclic map!
     * 
     * @param map map to print out.
     * @return human readable map string.
     */
    public static String printCollection(@SuppressWarnings("rawtypes") Map map) {
        StringBuilder sb = new StringBuilder();
        printCollectionRec(sb, map);
        return sb.toString();
    }

    /**
     * Nested collections and maps print recursively. Any other value, null included, is wrapped in
     * quotes, so null prints as "null".
     */
    private static void printObject(StringBuilder sb, Object o) {
        if (o instanceof Collection<?>) {
            printCollectionRec(sb, (Collection<?>) o);
        }
        else if (o instanceof Map<?, ?>) {
            printCollectionRec(sb, (Map<?, ?>) o);
        }
        else {
            sb.append('"').append(o).append('"');
        }
    }

    private static void printCollectionRec(StringBuilder sb, Collection<?> collection) {
        // Empty input prints [] with no inner spaces, unlike the padded non-empty form.
        if (collection.isEmpty()) {
            sb.append("[]");
        }
        else {
            sb.append("[ ");
            for (Object o : collection) {
                printObject(sb, o);
                sb.append(", ");
            }
            // Each element is followed by ", ", and the trailing separator is overwritten by the
            // closing bracket. Example: a list of a and b prints [ "a", "b" ].
            sb.replace(sb.length() - 2, sb.length(), " ]");
        }
    }

    private static void printCollectionRec(StringBuilder sb, Map<?, ?> map) {
        if (map.isEmpty()) {
            sb.append("{}");
        }
        else {
            sb.append("{ ");
            for (Object key : map.keySet()) {
                // Each value is fetched by key, so a key mapped to null prints as "null".
                Object value = map.get(key);
                printObject(sb, key);
                sb.append(" : ");
                printObject(sb, value);
                sb.append(", ");
            }
            // Same trimming as for lists. Example: one entry k to v prints { "k" : "v" }.
            sb.replace(sb.length() - 2, sb.length(), " }");
        }
    }

    private Strings() {
    }

}
