/*
 * Parses and interns colon-separated identifiers of the form mgid:cdn:type:domain:identifier. The
 * static make factory caches one instance per distinct string, so callers share objects. Equality,
 * hashing and ordering all rest on the full original string, and the getters read fixed positions
 * of the split parts.
 */
package com.quadafen.android.player.model;

import com.quadafen.util.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MGID implements Serializable, Comparable<MGID> {
    private static final long serialVersionUID = -1212776196571504823L;
    private static final Map<String, MGID> mgids = new HashMap<>();

    /**
     * Synchronized, so concurrent callers never create two instances for one string. A string that
     * fails parsing throws and is not cached.
     */
    public static synchronized MGID make(String mgid) {
        if (!mgids.containsKey(mgid)) mgids.put(mgid, new MGID(mgid));
        return mgids.get(mgid);
    }

    private final String mgid;
    private final String[] parts;

    private MGID() {
        this.mgid = "";
        this.parts = new String[0];
    }

    private MGID(String mgid) {
        this.mgid = Utils.requireArgument("mgid", mgid);
        // Only the segment count is checked. String.split drops trailing empty segments, so
        // "mgid:a:b:c:" yields four parts and is rejected.
        this.parts = mgid.split(":");

        if (parts.length != 5) throw new IllegalArgumentException("MGID must match the form mgid:cdn:type:domain:identifier");
    }

    public String getCDN() {
        return parts[1];
    }

    public String getContentType() {
        return parts[2];
    }

    public String getDomain() {
        return parts[3];
    }

    public String getIdentifier() {
        return parts[4];
    }

    public String getPrefix() {
        return String.format("mgid:%s:%s:%s", parts[1], parts[2], parts[3]);
    }

    @Override public String toString() {
        return mgid;
    }

    public String asString() {
        return mgid;
    }

    @Override
    public int compareTo(MGID that) {
        return mgid.compareTo(that.mgid);
    }

    @Override
    public int hashCode() {
        return mgid.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null || getClass() != that.getClass()) return false;

        MGID mgid = (MGID) that;

        return this.mgid.equals(mgid.mgid);
    }
}
