/*
 * Wraps Android's org.json types so callers can read and write JSON without handling checked
 * exceptions. The strict helpers toString, fromString, getString and getJSON rethrow JSONException
 * as the unchecked JSONRuntimeException. Every set, trySet, optSet and setNull overload goes
 * through doTrySet, which logs a failed write and leaves the object usable. The read helpers
 * return 0, a caller fallback or an empty Optional instead of failing. JSONObjectBuilder chains
 * the same setters over one JSONObject it owns and hands that instance out from build.
 */
package com.quadafen.android.player.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.quadafen.functional.BooleanSupplier;
import com.quadafen.functional.Consumer;
import com.quadafen.functional.DoubleSupplier;
import com.quadafen.functional.LongSupplier;
import com.quadafen.functional.Optional;
import com.quadafen.functional.StringSupplier;
import com.quadafen.functional.Supplier;
import com.quadafen.log.PLog;
import com.quadafen.mgmt.BatchException;
import com.quadafen.net.HttpService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtil {

	private static final String TAG = JSONUtil.class.getName();

	public static String toString(@NonNull JSONObject json) {
		try {
			// Pretty-prints with four spaces of indentation per nesting level; the checked
			// exception is rethrown unchecked.
			return json.toString(4);
		} catch (JSONException e) {
			throw new JSONRuntimeException(e);
		}
	}

	public static JSONObject fromString(@NonNull String json) {
		try {
			// Malformed text surfaces as JSONRuntimeException, so callers that cannot recover need
			// no try block.
			return new JSONObject(json);
		} catch (JSONException e) {
			throw new JSONRuntimeException(e);
		}
	}

	public static JSONObjectBuilder newObject() {
		return new JSONObjectBuilder();
	}

	public static JSONObject getJSON(@NonNull HttpService.Request request) {
		// The request body is read in full as a string and parsed; a body that is not a JSON
		// object fails with JSONRuntimeException.
		return fromString(request.asString());
	}

	/**
	 * A null value reaches put, which in org.json removes the property rather than storing JSON
	 * null; use setNull to keep an explicit null.
	 */
	public static JSONObject set(@NonNull JSONObject json, @NonNull String property, @Nullable JSONObject value) {
		return doTrySet(json, property, () -> value);
	}

	public static JSONObject set(@NonNull JSONObject json, @NonNull String property, @Nullable JSONArray value) {
		return doTrySet(json, property, () -> value);
	}

	public static JSONObject set(@NonNull JSONObject json, @NonNull String property, @Nullable String value) {
		return doTrySet(json, property, () -> value);
	}

	public static JSONObject set(@NonNull JSONObject json, @NonNull String property, long value) {
		return doTrySet(json, property, () -> value);
	}

	public static JSONObject set(@NonNull JSONObject json, @NonNull String property, double value) {
		return doTrySet(json, property, () -> value);
	}

	public static JSONObject set(@NonNull JSONObject json, @NonNull String property, boolean value) {
		return doTrySet(json, property, () -> value);
	}

	public static JSONObject setNull(@NonNull JSONObject json, @NonNull String property) {
		// Stores the JSONObject.NULL sentinel, so the key stays present and serialises as null.
		return doTrySet(json, property, () -> JSONObject.NULL);
	}

	public static <T> JSONObject optSet(@NonNull JSONObject json, @NonNull String property, @NonNull Optional<T> data) {
		// An empty Optional yields null, which removes any existing property rather than writing
		// null.
		return doTrySet(json, property, () -> data.orElse(null));
	}

	/**
	 * The supplier runs inside doTrySet, so an exception it throws is logged and the property is
	 * left as it was instead of propagating to the caller.
	 */
	public static JSONObject trySet(@NonNull JSONObject json, @NonNull String property, @NonNull StringSupplier data) {
		return doTrySet(json, property, data);
	}

	public static JSONObject trySet(@NonNull JSONObject json, @NonNull String property, @NonNull LongSupplier data) {
		return doTrySet(json, property, data::get);
	}

	public static JSONObject trySet(@NonNull JSONObject json, @NonNull String property, @NonNull DoubleSupplier data) {
		return doTrySet(json, property, data::get);
	}

	public static JSONObject trySet(@NonNull JSONObject json, @NonNull String property, @NonNull BooleanSupplier data) {
		return doTrySet(json, property, data::get);
	}

	/**
	 * If the supplier throws or the put fails, the fallback is written instead; for example, a
	 * LongSupplier parsing the text x with fallback 0 logs the NumberFormatException and stores 0.
	 */
	public static JSONObject trySet(@NonNull JSONObject json, @NonNull String property, @NonNull StringSupplier data, @NonNull String fallback) {
		return doTrySet(json, property, data, fallback);
	}

	public static JSONObject trySet(@NonNull JSONObject json, @NonNull String property, @NonNull LongSupplier data, long fallback) {
		return doTrySet(json, property, data::get, fallback);
	}

	public static JSONObject trySet(@NonNull JSONObject json, @NonNull String property, @NonNull DoubleSupplier data, double fallback) {
		return doTrySet(json, property, data::get, fallback);
	}

	public static JSONObject trySet(@NonNull JSONObject json, @NonNull String property, @NonNull BooleanSupplier data, boolean fallback) {
		return doTrySet(json, property, data::get, fallback);
	}

	/**
	 * Writes with no fallback, so a failure is only logged.
	 */
	private static <T> JSONObject doTrySet(@NonNull JSONObject json, @NonNull String property, @NonNull Supplier<T> data) {
		return doTrySet(json, property, data, null);
	}

	/**
	 * RuntimeException is caught alongside JSONException because suppliers may throw anything
	 * unchecked, and put rejects a boxed NaN or infinite double. The retry passes a null fallback,
	 * so at most one second attempt is made and a failing fallback cannot recurse further. The
	 * same object is returned for chaining whether or not the write succeeded.
	 */
	private static <T> JSONObject doTrySet(@NonNull JSONObject json, @NonNull String property, @NonNull Supplier<T> data, T fallback) {
		try {
			json.put(property, data.get());
		} catch (JSONException | RuntimeException e) {
			PLog.w(TAG, "Failed to write property", e);
			if (fallback != null) {
				doTrySet(json, property, () -> fallback, null);
			}
		}

		return json;
	}

	public static String getString(@NonNull JSONObject json, @NonNull String property) {
		try {
			// A missing property fails with JSONRuntimeException instead of returning a default.
			return json.getString(property);
		} catch (JSONException e) {
			throw new JSONRuntimeException(e);
		}
	}


	/**
	 * Each key is attempted even after an earlier failure, and the collected JSONExceptions are
	 * thrown together as one BatchException at the end. putOpt skips null values, so a key absent
	 * from src leaves dest untouched rather than deleting it there.
	 */
	public static void copy(@NonNull JSONObject src, @NonNull JSONObject dest, @NonNull String... keys) {
		final List<JSONException> exceptions = new ArrayList<>(0);
		for (String key : keys) {
			try {
				dest.putOpt(key, src.opt(key));
			} catch (JSONException e) {
				exceptions.add(e);
			}
		}

		if (!exceptions.isEmpty()) {
			throw new BatchException(exceptions.toArray(new JSONException[0]));
		}
	}

	public static long optStringToLong(@NonNull JSONObject json, @NonNull String key) {
		long value = 0;
		try {
			// optString yields the text form of any stored value, so a numeric 42 parses to 42,
			// while anything that is not an integer literal, such as 4.5, falls into the catch and
			// leaves 0.
			value = Long.parseLong(json.optString(key));
		} catch (NumberFormatException e) {
			/** no-op*/
		}
		return value;
	}

	public static long optStringToLong(@NonNull JSONObject json, @NonNull String key, long fallback) {
		long value;
		try {
			// A missing key defaults to the fallback's own text, which parses back to the
			// fallback; unparseable text reaches the catch and yields the fallback too.
			value = Long.parseLong(json.optString(key, String.valueOf(fallback)));
		} catch (NumberFormatException e) {
			value = fallback;
		}
		return value;
	}

	public static int optStringToInteger(@NonNull JSONObject json, @NonNull String key) {
		int value = 0;
		try {
			// Values beyond int range also fail parsing, so 3000000000 yields 0 here even though
			// optStringToLong would accept it.
			value = Integer.parseInt(json.optString(key));
		} catch (NumberFormatException e) {
			/** no-op*/
		}
		return value;
	}

	public static int optStringToInteger(@NonNull JSONObject json, @NonNull String key, int fallback) {
		int value;
		try {
			value = Integer.parseInt(json.optString(key, String.valueOf(fallback)));
		} catch (NumberFormatException e) {
			value = fallback;
		}
		return value;
	}

	public static Optional<Integer> optInteger(@NonNull JSONObject json, @NonNull String key) {
		return optional(Integer.class, json, key);
	}

	public static Optional<Float> optFloat(@NonNull JSONObject json, @NonNull String key) {
		return optional(Float.class, json, key);
	}

	public static Optional<Boolean> optBoolean(@NonNull JSONObject json, @NonNull String key) {
		return optional(Boolean.class, json, key);
	}

	public static Optional<String> optString(@NonNull JSONObject json, @NonNull String key) {
		return optional(String.class, json, key);
	}

	/**
	 * Numbers are converted only when Integer or Float is requested, so a stored 4.7 read as
	 * Integer becomes 4. Every other type must already be an instance of the class: a numeric
	 * value read with optString, a missing key or JSONObject.NULL all give an empty Optional.
	 */
	private static <T> Optional<T> optional(@NonNull Class<T> clazz, @NonNull JSONObject json, @NonNull String key) {
		Object value = json.opt(key);
		if (value instanceof Number && clazz == Integer.class) {
			value = ((Number) value).intValue();
		} else if (value instanceof Number && clazz == Float.class) {
			value = ((Number) value).floatValue();
		}
		return Optional.ofNullable(clazz.isInstance(value) ? clazz.cast(value) : null);
	}

	private JSONUtil() {
		/* no-op */
	}

	/**
	 * Owns one JSONObject that every setter mutates in place; build returns that same instance,
	 * not a copy, so setters called after build still change the returned object.
	 */
	public static class JSONObjectBuilder {

		private final JSONObject json = new JSONObject();

		public JSONObjectBuilder set(@NonNull String property, @Nullable JSONObject value) {
			JSONUtil.set(json, property, value);
			return this;
		}

		public JSONObjectBuilder set(@NonNull String property, @Nullable JSONArray value) {
			JSONUtil.set(json, property, value);
			return this;
		}

		public JSONObjectBuilder set(@NonNull String property, @Nullable String value) {
			JSONUtil.set(json, property, value);
			return this;
		}

		public JSONObjectBuilder set(@NonNull String property, long value) {
			JSONUtil.set(json, property, value);
			return this;
		}

		public JSONObjectBuilder set(@NonNull String property, double value) {
			JSONUtil.set(json, property, value);
			return this;
		}

		public JSONObjectBuilder set(@NonNull String property, boolean value) {
			JSONUtil.set(json, property, value);
			return this;
		}

		/**
		 * Nests the other builder's live object, so later changes made through that builder also
		 * appear inside this one.
		 */
		public JSONObjectBuilder set(@NonNull String property, @NonNull JSONObjectBuilder value) {
			return set(property, value.build());
		}

		public JSONObjectBuilder trySet(@NonNull String property, @NonNull StringSupplier value) {
			JSONUtil.trySet(json, property, value);
			return this;
		}

		public JSONObjectBuilder trySet(@NonNull String property, @NonNull LongSupplier value) {
			JSONUtil.trySet(json, property, value);
			return this;
		}

		public JSONObjectBuilder trySet(@NonNull String property, @NonNull DoubleSupplier value) {
			JSONUtil.trySet(json, property, value);
			return this;
		}

		public JSONObjectBuilder trySet(@NonNull String property, @NonNull BooleanSupplier value) {
			JSONUtil.trySet(json, property, value);
			return this;
		}

		public <T> JSONObjectBuilder optSet(@NonNull String property, @NonNull Optional<T> value) {
			JSONUtil.optSet(json, property, value);
			return this;
		}

		public JSONObjectBuilder setNull(@NonNull String property) {
			JSONUtil.setNull(json, property);
			return this;
		}

		/**
		 * Lets a caller group or conditionally apply several setters inside one chain; the
		 * consumer receives this builder itself.
		 */
		public JSONObjectBuilder with(@NonNull Consumer<JSONObjectBuilder> operation) {
			operation.accept(this);
			return this;
		}

		public JSONObject build() {
			return json;
		}
	}

	/**
	 * Unchecked wrapper that carries the original JSONException as its cause.
	 */
	public static class JSONRuntimeException extends RuntimeException {
		private static final long serialVersionUID = -7541633027666356268L;

		public JSONRuntimeException(Throwable throwable) {
			super(throwable);
		}
	}
}
