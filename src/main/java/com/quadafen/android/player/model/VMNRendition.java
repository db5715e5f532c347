/*
 * Declares the read-only view of one playable stream variant, covering its source URI, delivery
 * format, CDN, durations, time to live and context id, with two enums that describe the delivery
 * format and the CDN.
 */
package com.quadafen.android.player.model;

import com.quadafen.functional.Optional;

import java.io.Serializable;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public interface VMNRendition extends Serializable {
    enum DeliveryType {
        HLS("application/x-mpegURL");

        public final String mimeType;

        DeliveryType(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    enum Cdn {
        AKAMAI("akamai"), UPLYNK("uplynk"), UNKNOWN("");

        public final String name;

        Cdn(String name) {
            this.name = name;
        }

        /**
         * A linear scan that compares exact names, case-sensitively; any unmatched or null name
         * returns UNKNOWN.
         */
        public static Cdn forName(String name) {
            for (Cdn cdn : Cdn.values()) {
                if (cdn.name.equals(name)) {
                    return cdn;
                }
            }

            return UNKNOWN;
        }
    }

    UUID getContextId();

    URI getSource();

    Optional<Cdn> getCDN();

    DeliveryType getType();

    Optional<Long> getDuration(TimeUnit targetUnit);

    boolean hasNielsenID3();

    Optional<Long> getMonetizedDuration(TimeUnit targetUnit);

    Optional<Long> getTimeToLive(TimeUnit targetUnit);
}
