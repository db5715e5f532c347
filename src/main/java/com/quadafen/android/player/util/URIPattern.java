/*
 * Holds a trimmed URI template and expands placeholders written as {name} into a java.net.URI.
 * Equality, hashing and ordering all use the trimmed template text, so patterns that differ only
 * in surrounding whitespace are equal.
 */
package com.quadafen.android.player.util;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

public class URIPattern implements Serializable, Comparable<URIPattern> {

	private static final long serialVersionUID = -6244405595717738673L;

	public static URIPattern fromUri(URI uri) {
		return new URIPattern(uri.toString());
	}

	private final String uri;

	private URIPattern(String uri) {
		this.uri = uri.trim();
	}

	public URI toURI(Map<String, String> replacements) throws IllegalArgumentException {
		String out = uri;
		if (replacements != null) {
			for (Map.Entry<String, String> entry : replacements.entrySet()) {
				out = out.replace("{" + entry.getKey() + "}", entry.getValue());
			}
		}
		return URI.create(out);
	}

	public URI toURI() {
		return toURI(Collections.<String, String>emptyMap());
	}

	public static URIPattern forString(String uri) {
		return uri == null ? null : new URIPattern(uri);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}

		URIPattern that = (URIPattern) o;

		return uri.equals(that.uri);

	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return super.toString() + "{" +
				"uri='" + uri + '\'' +
				'}';
	}

	@Override
	public int compareTo(URIPattern o) {
		return uri.compareTo(o.uri);
	}
}
