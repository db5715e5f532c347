/*
 * Holds one tracking beacon: a URL plus an optional method, start time, elapsed value, type and
 * property map. Instances come only from the nested Builder, whose fields the private constructor
 * copies. The getters wrap the optional fields in Optional, and equality and hashing treat two
 * nulls in the same field as equal.
 */
package com.quadafen.android.player.model;

import com.quadafen.functional.Optional;

import java.io.Serializable;
import java.util.Map;

public class VMNBeacon implements Serializable{

    private static final long serialVersionUID = -8417700600646785197L;
    private final String url;
    private final String method;
    private final String startTime;
    private final Long elapsed;
    private final String type;
    /**
     * Held by reference, not copied, so later changes to the map passed to the builder show
     * through getProps, equals and hashCode.
     */
    private final Map<String, Object> props;

    private VMNBeacon(Builder builder) {
        url = builder.url;
        method = builder.method;
        startTime = builder.startTime;
        elapsed = builder.elapsed;
        type = builder.type;
        props = builder.props;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Empty when the builder never set a method or set it to null.
     */
    public Optional<String> getMethod() {
        return Optional.ofNullable(method);
    }

    public Optional<String> getStartTime() {
        return Optional.ofNullable(startTime);
    }

    public Optional<Long> getElapsed() {
        return Optional.ofNullable(elapsed);
    }

    public Optional<String> getType() {
        return Optional.ofNullable(type);
    }

    public Optional<Map<String, Object>> getProps() {
        return Optional.ofNullable(props);
    }


    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o != null && getClass() == o.getClass()) {
            VMNBeacon that = (VMNBeacon) o;

            // The url is compared unconditionally, so a beacon built with a null url throws
            // NullPointerException here. The other fields count as equal when both are null.
            if (url.equals(that.url)
                && (method != null ? method.equals(that.method) : that.method == null)
                && (startTime != null ? startTime.equals(that.startTime) : that.startTime == null)
                && (elapsed != null ? elapsed.equals(that.elapsed) : that.elapsed == null)
                && (type != null ? type.equals(that.type) : that.type == null)) {
                result = props != null ? props.equals(that.props) : that.props == null;
            }

        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, in the same order, with null contributing 0, so equal
        // beacons hash alike.
        int result = url.hashCode();
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
        result = 31 * result + (elapsed != null ? elapsed.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (props != null ? props.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VMNBeacon{" +
                "url='" + url + '\'' +
                ", method=" + method +
                ", startTime=" + startTime +
                ", elapsed=" + elapsed +
                ", type=" + type +
                ", props=" + props +
                '}';
    }

    /**
     * Each fluent setter returns the same builder, and the fields are public, so they may also be
     * assigned directly. build can be called more than once, and each result takes the current
     * field values, sharing the same props map.
     */
    public static class Builder {

        public final String url;
        public String method;
        public String startTime;
        public Long elapsed;
        public String type;
        public Map<String, Object> props;

        public Builder(String url) {
            this.url = url;
        }

        public Builder method(String v) {
            method = v;
            return this;
        }

        public Builder startTime(String v) {
            startTime = v;
            return this;
        }

        public Builder elapsed(Long v) {
            elapsed = v;
            return this;
        }

        public Builder type(String v) {
            type = v;
            return this;
        }

        public Builder props(Map<String, Object> v) {
            props = v;
            return this;
        }

        public VMNBeacon build() {
            return new VMNBeacon(this);
        }
    }
}
