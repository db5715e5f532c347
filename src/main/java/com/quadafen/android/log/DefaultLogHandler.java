/*
 * Writes log entries to logcat, adding stack traces and splitting long messages into pieces of at
 * most 2048 characters.
 */
package com.quadafen.android.log;

import android.util.Log;

import com.quadafen.log.LogHandler;

public class DefaultLogHandler implements LogHandler {

    static final int MAX_LOG_LEN = 2048;
    static final String THROW_TABLE = " (ノಠ益ಠ)ノ彡┻━┻ \n";

    @Override
    public void log(int logLevel, String tag, String message, Throwable throwable) {

        if (logLevel == Log.ASSERT) {
            // Assert-level entries get this constant as a tag prefix; its trailing newline becomes
            // part of the tag.
            tag = THROW_TABLE + tag;
        }

        if (throwable != null) {
            message = message + "\n" + Log.getStackTraceString(throwable);
        }

        int len = message.length();
        // A message of exactly 2048 characters takes the split path and prints a notice line plus
        // one chunk.
        if (len < MAX_LOG_LEN) {
            Log.println(logLevel, tag, message);
        }
        else {
            Log.println(logLevel, tag,
                    "Following log line was too long; split into multiple statements.");
            // For 5000 characters this prints the notice and then chunks 0–2048, 2048–4096 and
            // 4096–5000.
            for (int i = 0; i < len; i += MAX_LOG_LEN) {
                String chunk = message.substring(i, Math.min(i + MAX_LOG_LEN, len));
                Log.println(logLevel, tag, chunk);
            }
        }
    }
}
