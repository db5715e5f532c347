/*
 * Routes log calls through a single process-wide handler after two filters, a minimum level and a
 * set of suppressed tags. Every per-level shortcut ends in the four-argument log. That method
 * forwards to the handler only when the handler is non-null, the level is at least the minimum and
 * the tag is not suppressed. The handler, the level and the tag set are static and shared by every
 * caller, so setting the handler to null silences all output.
 */
package com.quadafen.log;

import java.util.Set;
import java.util.TreeSet;

public final class PLog {

    public static final int VERBOSE      = 2;
    public static final int DEBUG        = 3;
    public static final int INFO         = 4;
    public static final int WARN         = 5;
    public static final int ERROR        = 6;
    public static final int WTF          = 7;

    private static LogHandler handler;
    private static int minimumLevel;
    /**
     * Holds tags whose records are dropped; a record's tag is compared only up to its first '@'.
     */
    private static final Set<String> suppressedTags;
// ------------------------------------------>> STATIC INITIALIZATION
    static {
        handler = new LogHandler.DummyLogHandler();
        // Starts at INFO, so VERBOSE and DEBUG records are dropped until setMinimumLevel lowers
        // it.
        minimumLevel = INFO;
        suppressedTags = new TreeSet<>();
    }
// ------------------------------------------>> STATIC INITIALIZATION
// ------------------------------------------>> STATIC METHODS
    public static void setLogHandler(LogHandler logHandler) {
        handler = logHandler;
    }

    public static void log(int lvl, String tag, String message, Throwable tr) {
        // The tag check runs last, so isActiveFor sees the tag only when a handler is set and the
        // level passes.
        if(handler != null && minimumLevel <= lvl && PLog.isActiveFor(tag))
            handler.log(lvl, tag, message, tr);
    }

    public static void log(int level, String tag, String message) {
        log(level, tag, message, null);
    }

    public static void v(String tag, String message) {
        log(VERBOSE, tag, message);
    }

    public static void v(String tag, String message, Throwable tr) {
        log(VERBOSE, tag, message, tr);
    }

    public static void d(String tag, String message) {
        log(DEBUG, tag, message);
    }

    public static void d(String tag, String message, Throwable tr) {
        log(DEBUG, tag, message, tr);
    }

    public static void i(String tag, String message) {
        log(INFO, tag, message);
    }

    public static void i(String tag, String message, Throwable tr) {
        log(INFO, tag, message, tr);
    }

    public static void w(String tag, String message) {
        log(WARN, tag, message);
    }

    public static void w(String tag, String message, Throwable tr) {
        log(WARN, tag, message, tr);
    }

    public static void e(String tag, String message) {
        log(ERROR, tag, message);
    }

    public static void e(String tag, String message, Throwable tr) {
        log(ERROR, tag, message, tr);
    }

    public static void wtf(String tag, String message) {
        log(WTF, tag, message);
    }

    public static void wtf(String tag, String message, Throwable tr) {
        log(WTF, tag, message, tr);
    }

    public static void suppressTag(String tag) {
        suppressedTags.add(tag);
    }

    public static void unsuppressTag(String tag) {
        suppressedTags.remove(tag);
    }

    public static boolean isActiveFor(String tag) {
        // With "Net" suppressed, "Net@42" is cut to "Net" and dropped, but "Network" has no '@'
        // and still logs.
        int at = tag.indexOf('@');
        return !(suppressedTags.contains(at != -1 ? tag.substring(0, at) : tag));
    }

    public static void setMinimumLevel(int level) {
        minimumLevel = level;
    }

    public static int getMinimumLevel() {
        return minimumLevel;
    }

    // -------------------------------------------------------------
    // PRIVATE CONSTRUCTOR DISABLES INSTANTIATION
    // -------------------------------------------------------------
    private PLog() { }
}
