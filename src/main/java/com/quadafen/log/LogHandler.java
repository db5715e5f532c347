/*
 * Receives each log record that passes filtering; the nested dummy handler discards every record.
 */
package com.quadafen.log;

public interface LogHandler {
    void log(int level, String tag, String message, Throwable tr);

    public static class DummyLogHandler implements LogHandler {
        @Override public void log(int level, String tag, String message, Throwable tr) {}
    }
}
