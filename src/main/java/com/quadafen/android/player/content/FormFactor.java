/*
 * Parses a dot-separated string of id:value fields into a read-only FormFactors view of five
 * player settings. parseFormFactorString returns an anonymous FormFactors whose fields start at
 * defaults and are overwritten as its initializer walks the fields. Each numeric id is resolved
 * through Key.fromId, and each value is converted with asBoolean, isNonZero, an integer test or
 * ContentType.fromFormFactor. Unrecognised ids and fields without a colon change nothing, and a
 * later field with the same id overrides an earlier one.
 */
package com.quadafen.android.player.content;

import java.util.regex.Pattern;

public final class FormFactor {

    public enum ContentType {
        SINGLE_CLIP,
        FULL_EPISODE,
        PLAYLIST;

        /**
         * Only "1" and "2" are recognised; any other value, including "0", "-" or an empty string,
         * yields SINGLE_CLIP.
         */
        static ContentType fromFormFactor(final String ff) {
            return "1".equals(ff) ? FULL_EPISODE : "2".equals(ff) ? PLAYLIST : SINGLE_CLIP;
        }

    }

    private enum Key {
            Unknown(-1),
            Chromeless(0), // 0, 1,
            Autoplay(1),    // 0, 1
            // 2: not specified
            Resolutions(3), // 0 enables fullscreen
            //4, 5, 6, 7: unused
            Captions(8),    // 0, 1
            // 9: not specified
            ContentType(10); //-, 0: SINGLE, 1: FULL EPISODE, 2: PLAYLIST

            final int id;

            private Key(final int id) {
                this.id = id;
            }

            /**
             * Linear scan over the constants; an id with no constant, such as 2 or 5, maps to
             * Unknown, which the parser's switch ignores.
             */
            static Key fromId(final int id) {
                for (final Key k : Key.values()) {
                    if (k.id == id) {
                        return k;
                    }
                }

                return Unknown;
            }
        }

    /** Representation for the subset of form factor values that we interpret. */
    public interface FormFactors {
        boolean areCaptionsEnabled();

        boolean isChromeless();

        boolean isFullscreenEnabled();

        boolean shouldAutoplay();

        ContentType getContentType();
    }

    private FormFactor() {}

    public static FormFactors parseFormFactorString(final String formFactor) {
        return new FormFactors() {
            // These field initializers run before the instance initializer below, so they hold for
            // every setting the string leaves out; an empty string gives captions, autoplay and
            // fullscreen on, chromeless off and SINGLE_CLIP.
            private boolean captions = true;
            private boolean chromeless;
            private boolean autoplay = true;
            private boolean fullscreenEnabled = true;
            private ContentType contentType = ContentType.SINGLE_CLIP;

            {
                for (final String field : FIELD_DELIMITER.split(formFactor)) {
                    final int pos = field.indexOf(':');
                    if (pos != -1) {
                        final Key k = Key.fromId(Integer.parseInt(field.substring(0, pos)));
                        // Only the first colon separates id from value, so "8:0:1" yields the
                        // value "0:1", which isNonZero treats as enabled.
                        final String value = field.substring(pos + 1, field.length());

                        switch (k) {
                            case Captions:
                                // Captions stay on for any value except exactly "0", whereas
                                // Chromeless and Autoplay below are on only for exactly "1"; so
                                // "1:" turns autoplay off but "8:" leaves captions on.
                                captions = isNonZero(value);
                                break;
                            case Chromeless:
                                chromeless = asBoolean(value);
                                break;
                            case Autoplay:
                                autoplay = asBoolean(value);
                                break;
                            // For example "3:0" keeps fullscreen on and "3:2" turns it off; a
                            // non-numeric id or value here makes Integer.parseInt throw
                            // NumberFormatException out of parseFormFactorString.
                            case Resolutions:
                                // Fullscreen is only enabled when no resolution value is given.
                                fullscreenEnabled = Integer.parseInt(value) == 0;
                                break;
                            case ContentType:
                                contentType = FormFactor.ContentType.fromFormFactor(value);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            @Override
            public boolean isChromeless() {
                return chromeless;
            }

            @Override
            public boolean isFullscreenEnabled() {
                return fullscreenEnabled;
            }

            @Override
            public boolean shouldAutoplay() {
                return autoplay;
            }

            @Override
            public boolean areCaptionsEnabled() {
                return captions;
            }

            @Override
            public ContentType getContentType() {
                return contentType;
            }
        };
    }

    private static boolean asBoolean(final String value) {
        return "1".equals(value);
    }

    private static boolean isNonZero(final String value) {
        return !"0".equals(value);
    }

    /**
     * The dot is escaped because a bare "." in a regex matches any character; the pattern is
     * compiled once and reused by every parse.
     */
    private static final Pattern FIELD_DELIMITER = Pattern.compile("\\.");
}
