/*
 * Implements the stream variant as an immutable value made by a nested Builder. The builder needs
 * a source and a delivery type up front, takes optional fields through chained setters and stores
 * every duration in milliseconds. The getters convert back to the caller's unit through
 * Utils.ofNullableMillis and return empty for values that were never set. Identity is the pair of
 * source and context id.
 */
package com.quadafen.android.player.model;

import com.quadafen.functional.Optional;
import com.quadafen.util.Utils;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class VMNRenditionImpl implements VMNRendition {
    private static final long serialVersionUID = -3526441615398396151L;

    private final URI source;
    private final DeliveryType type;
    private final boolean nielsenID3;
    private final UUID contextId;
    private final Cdn cdn;
    /**
     * These three hold milliseconds, or null when not set.
     */
    private final Long duration;
    private final Long monetizedDuration;
    private final Long timeToLive;

    private VMNRenditionImpl(Builder builder) {
        this.source = builder.source;
        this.type = builder.type;
        this.nielsenID3 = Utils.withDefault(builder.nielsenID3, false);
        // An unset context id becomes one fixed UUID, so renditions without a context id compare
        // equal whenever their sources match.
        this.contextId = Utils.withDefault(builder.contextId, new UUID(0, 0));
        // Stays null when unset, in which case getCDN returns empty.
        this.cdn = builder.cdn;
        this.duration = builder.duration;
        this.monetizedDuration = builder.monetizedDuration;
        this.timeToLive = builder.timeToLive;
    }

    @Override
    public UUID getContextId() {
        return contextId;
    }

    @Override
    public URI getSource() {
        return source;
    }

    @Override
    public Optional<Cdn> getCDN() {
        return Optional.ofNullable(cdn);
    }

    @Override
    public DeliveryType getType() {
        return type;
    }

    @Override
    public Optional<Long> getDuration(TimeUnit targetUnit) {
        return Utils.ofNullableMillis(this.duration, targetUnit);
    }

    @Override
    public boolean hasNielsenID3() {
        return this.nielsenID3;
    }

    @Override
    public Optional<Long> getMonetizedDuration(TimeUnit targetUnit) {
        return Utils.ofNullableMillis(monetizedDuration, targetUnit);
    }

    @Override
    public Optional<Long> getTimeToLive(TimeUnit targetUnit) {
        return Utils.ofNullableMillis(timeToLive, targetUnit);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final VMNRenditionImpl that = (VMNRenditionImpl) o;
        // Only source and contextId count, so renditions that share both but differ in CDN,
        // durations or flags are equal.
        return source.equals(that.source) && contextId.equals(that.contextId);
    }

    @Override
    public int hashCode() {
        int result = source.hashCode();
        result = 31 * result + contextId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "VMNRenditionImpl{" + source + '}';
    }

    public static class Builder {
        public final URI source;
        public final DeliveryType type;

        public UUID contextId;
        public Cdn cdn;
        public Long duration;
        public Boolean nielsenID3;
        public Long monetizedDuration;
        public Long timeToLive;

        public Builder(URI source, DeliveryType deliveryType) {
            // Source and delivery type are checked when the builder is created, not in build.
            this.source = Utils.requireArgument("source", source);
            this.type = Utils.requireArgument("deliveryType", deliveryType);
        }

        public Builder contextId(UUID contextId) {
            this.contextId = contextId;
            return this;
        }

        public Builder cdn(Cdn cdn) {
            this.cdn = cdn;
            return this;
        }

        public Builder duration(Long duration, TimeUnit timeUnit) {
            // Values are stored in milliseconds, so duration(2, SECONDS) stores 2000, and passing
            // null clears the field. TimeUnit.toMillis saturates at Long.MAX_VALUE on overflow
            // instead of wrapping; the two setters below work the same way.
            this.duration = (duration == null) ? null : timeUnit.toMillis(duration);
            return this;
        }

        public Builder nielsenID3(Boolean nielsenID3) {
            this.nielsenID3 = nielsenID3;
            return this;
        }

        public Builder monetizedDuration(Long monetizedDuration, TimeUnit timeUnit) {
            this.monetizedDuration = (monetizedDuration == null) ? null : timeUnit.toMillis(monetizedDuration);
            return this;
        }

        public Builder timeToLive(Long timeToLive, TimeUnit timeUnit) {
            this.timeToLive = (timeToLive == null) ? null : timeUnit.toMillis(timeToLive);
            return this;
        }

        public VMNRenditionImpl build() {
            return new VMNRenditionImpl(this);
        }
    }
}
