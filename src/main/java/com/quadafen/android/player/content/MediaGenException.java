/*
 * Carries an error reported by the MediaGen service as a typed Code plus the service's message
 * text. The nested Code enum maps the service's string codes to constants through a map built once
 * when the enum is initialised. The String constructor goes through that lookup, so unrecognised
 * codes still produce an exception, with code DEFAULT.
 */
package com.quadafen.android.player.content;

import com.quadafen.log.PLog;
import com.quadafen.util.Utils;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class MediaGenException extends Exception {
    private static final long serialVersionUID = 5643705500767893167L;

    public static enum Code {

        DEFAULT("default_error"),
        INVALID_MGID("invalid_mgid"),
        MISSING_CDN_CONFIG("missing_cdn_config"),
        NO_MGID("no_mgid"),
        NO_URI("no_uri"),
        NOT_FOUND("not_found"),
        NO_RENDITIONS("no_renditions"),
        NOT_PLAYABLE("not_playable"),
        INVALID_FORMAT("invalid_format");

        public final String code;

        private Code(final String code) {
            this.code = code;
        }

        /**
         * Enum constants are built before this static field, so Code.values() is complete when the
         * map is filled; keys are the code strings, not the constant names.
         */
        private static final Map<String, Code> lookup = Collections
                .unmodifiableMap(new TreeMap<String, Code>() {
                    {
                        // Initialize the lookup map.
                        for (final Code c : Code.values()) {
                            PLog.d("MARK", String.format("%s : %s", c.name(), c.code));
                            put(c.code, c);
                        }
                    }
                });

        /**
         * @return the matching error code value or the default {@link #DEFAULT} if none exists.
         */
        public static Code lookup(final String c) {
            // The TreeMap uses natural string ordering, so a null argument makes get throw
            // NullPointerException instead of returning DEFAULT.
            final Code code = lookup.get(c);
            return code != null ? code : DEFAULT;
        }
    }

    private final Code code;
    private final String text;

    public MediaGenException(final Code code, final String text) {
        super(String.format("Error from Mediagen service (%s): %s", code.toString(), text));
        this.code = Utils.requireArgument("code", code);
        this.text = Utils.requireArgument("text", text);
    }

    public MediaGenException(final String code, final String text) {
        // For example "not_found" becomes NOT_FOUND, while an unlisted code such as "timeout"
        // becomes DEFAULT with the text kept.
        this(Code.lookup(code), text);
    }

    public Code getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
