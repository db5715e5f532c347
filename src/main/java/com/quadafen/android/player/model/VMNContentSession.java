/*
 * Carries an immutable, serializable record of what is needed to resume playback of one content
 * item: app name, content MGID, COPPA and auth flags, playhead position and a map of extra
 * serializable values. A mutable Builder collects these values, and build copies them into the
 * session while filling defaults for the auth flag and the position. equals, hashCode and toString
 * cover all six fields.
 */
package com.quadafen.android.player.model;

import com.quadafen.functional.Optional;
import com.quadafen.util.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class VMNContentSession implements Serializable {
    private static final long serialVersionUID = 2L;

    private final String appName;
    private final MGID contentMgid;
    private final boolean isCOPPACompliant;
    private final boolean authRequired;
    private final PlayheadPosition position;
    /**
     * A sorted, read-only copy of the builder's map, fixed at construction so later builder edits
     * do not show here.
     */
    private final Map<Object, Serializable> extensions;

    private VMNContentSession(Builder builder) {
        this.appName = Utils.requireArgument("builder.appName", builder.appName);
        this.contentMgid = Utils.requireArgument("builder.contentMgid", builder.contentMgid);
        this.isCOPPACompliant = Utils.requireArgument("builder.isCOPPACompliant", builder.isCOPPACompliant);
        // A null auth flag becomes false, and a null position becomes PlayheadPosition.ZERO.
        this.authRequired = Utils.withDefault(builder.authRequired, false);
        this.position = Utils.withDefault(builder.position, PlayheadPosition.ZERO);
        // TreeMap orders entries by key, so toString lists extensions in key order.
        this.extensions = Collections.unmodifiableMap(new TreeMap<>(builder.extensions));
    }

    public String getAppName() {
        return appName;
    }

    public MGID getContentMgid() {
        return contentMgid;
    }

    public boolean isCOPPACompliant() {
        return isCOPPACompliant;
    }

    public PlayheadPosition getPosition() {
        return position;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    /**
     * Returns empty when no entry exists for the key.
     */
    public Optional<Serializable> getExtension(Serializable key) {
        return Optional.ofNullable(extensions.get(key));
    }

    /**
     * Both hooks only delegate to the default mechanism, so the serialized form is just the six
     * instance fields.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException, IllegalStateException {
        ois.defaultReadObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VMNContentSession that = (VMNContentSession) o;

        return authRequired == that.authRequired
                && isCOPPACompliant == that.isCOPPACompliant
                && appName.equals(that.appName)
                && contentMgid.equals(that.contentMgid)
                && position.equals(that.position)
                && extensions.equals(that.extensions);
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, which keeps hashCode consistent with
        // equals.
        int result = appName.hashCode();
        result = 31 * result + contentMgid.hashCode();
        result = 31 * result + (authRequired ? 1 : 0);
        result = 31 * result + (isCOPPACompliant ? 1 : 0);
        result = 31 * result + position.hashCode();
        result = 31 * result + extensions.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "VMNContentSession{" +
                "appName='" + appName + '\'' +
                ", contentMgid=" + contentMgid +
                ", authRequired=" + authRequired +
                ", isCOPPACompliant=" + isCOPPACompliant +
                ", position=" + position +
                ", extensions=" + extensions +
                '}';
    }

    public static class Builder {

        public final MGID contentMgid;
        public final String appName;
        public final boolean isCOPPACompliant;

        public PlayheadPosition position;
        public Boolean authRequired;
        /**
         * Mutable and public, but build copies it, so reusing the builder does not change sessions
         * already built.
         */
        public final Map<String, Serializable> extensions = new HashMap<>();

        public Builder(MGID contentMgid, String appName, boolean isCOPPACompliant) {
            this.contentMgid = contentMgid;
            this.appName = appName;
            this.isCOPPACompliant = isCOPPACompliant;
        }

        /**
         * Takes the MGID, app name, COPPA flag and auth flag from the item.
         */
        public Builder(VMNContentItem item) {
            this(item.getMgid(), item.getAppName(), item.isCOPPACompliant());
            position(position);
            authRequired(item.isAuthRequired());
        }

        public Builder position(PlayheadPosition position) {
            this.position = position;
            return this;
        }

        public Builder authRequired(Boolean authRequired) {
            this.authRequired = authRequired;
            return this;
        }

        public Builder extension(String key, Serializable value) {
            // A null value removes the key, so an extension can be cleared before build.
            if (value == null) {
                extensions.remove(key);
            } else {
                extensions.put(key, value);
            }
            return this;
        }

        public VMNContentSession build() {
            return new VMNContentSession(this);
        }
    }
}
