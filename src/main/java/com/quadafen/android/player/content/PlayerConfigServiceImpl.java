/*
 * Fetches a player configuration as JSON over HTTP for a content id and an app name, and keeps one
 * shared future for each such pair so repeated requests reuse the same fetch. getPlayerConfig
 * builds the request URL from the configured base, submits the work to the executor and caches the
 * returned future under a Key. A callback removes that entry when the result throws, so a later
 * call starts a new fetch. On the worker thread the body is fetched with a Referer header, its
 * "config" object is extracted and checked for error fields, and it is returned as a string.
 * Failures on that path surface as a PlayerException marked critical, with the URL and app name
 * attached as context.
 */
package com.quadafen.android.player.content;

import android.support.annotation.NonNull;

import com.quadafen.android.R;
import com.quadafen.android.player.PlayerResources;
import com.quadafen.android.player.model.MGID;
import com.quadafen.concurrent.SignallingExecutor;
import com.quadafen.concurrent.SignallingFuture;
import com.quadafen.log.PLog;
import com.quadafen.net.HttpService;
import com.quadafen.net.URIBuilder;
import com.quadafen.player.content.PlayerConfigService;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.Generics;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Utils;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerConfigServiceImpl implements PlayerConfigService {

    public static final ErrorCode CONFIG_FETCH_ERROR = new ErrorCode("CONFIG_FETCH_ERROR", "Error collecting player config", R.string.config_fetch_error);
    /**
     * Uses the same string resource as CONFIG_FETCH_ERROR, so both errors show the user the same
     * text.
     */
    public static final ErrorCode CONFIG_PARSE_ERROR = new ErrorCode("CONFIG_PARSE_ERROR", "Error parsing player config", R.string.config_fetch_error);
    public static final ErrorCode CONFIG_CONTEXT_ERROR = new ErrorCode("CONFIG_CONTEXT_ERROR", "Player config service returned a site-related error", R.string.config_context_error);
    public static final ErrorCode CONFIG_LOCATION_ERROR = new ErrorCode("CONFIG_LOCATION_ERROR", "Player config service returned a location-related error", R.string.config_location_error);

    private static final String URI_PARAM = "uri";
    private static final String ERROR_URL_KEY = "errorUrl";
    private static final String ERROR_MSG_KEY = "errorMsg";
    private static final String REFERER_HEADER = "Referer";

    private final String TAG = Utils.generateTagFor(this);

    private final String pmtServiceUrl;
    private final SignallingExecutor executor;
    private final HttpService httpService;
    private final PlayerResources resources;

    /**
     * A TreeMap finds keys through Key.compareTo, not hashCode. All access is guarded by
     * synchronizing on the map itself.
     */
    private final Map<Key, SignallingFuture<String>> cache = new TreeMap<>();

    public PlayerConfigServiceImpl(HttpService httpService, PlayerResources resources, SignallingExecutor executor) {
        this.executor = executor;
        this.httpService = Utils.requireArgument("httpService", httpService);
        this.resources = Utils.requireArgument("resources", resources);
        PLog.i(TAG, "Initialized service");
        // Read once here; getPlayerConfigUrl builds every request URL from this stored base.
        pmtServiceUrl = resources.playerConfigServiceUrlBase();
    }

    @Override
    public URI getPlayerConfigUrl(@NonNull MGID mgid) throws PlayerException {
        // The content id goes into the query as the "uri" parameter on top of the base URL.
        return new URIBuilder(pmtServiceUrl).param(URI_PARAM, mgid.asString()).build();
    }

    @NonNull
    @Override
    public SignallingFuture<String> getPlayerConfig(@NonNull MGID mgid, @NonNull String appName) throws PlayerException {
        Key key = new Key(mgid, appName);
        // The check and the put share one lock, so two concurrent callers for the same pair get
        // one future instead of each submitting its own fetch.
        synchronized (cache) {
            if (!cache.containsKey(key)) {
                final SignallingFuture<String> config = executor.submit(() -> fetchAndProcessJson(getPlayerConfigUrl(mgid), appName));
                cache.put(key, config);
                // a failed fetch is not kept, so the next request for the content and app fetches again
                config.notify(result -> {
                    try {
                        result.get();
                    } catch (RuntimeException e) {
                        synchronized (cache) {
                            // The two-argument remove deletes the entry only while it still maps
                            // to this failed future, so a newer future stored for the same key is
                            // kept.
                            cache.remove(key, config);
                        }
                    }
                });
                return config;
            }
            return cache.get(key);
        }
    }

    private String fetchAndProcessJson(URI uri, String appName) throws PlayerException {
        PLog.i(TAG, "Fetching player config from " + uri + " with app name " + appName);
        try {
            String json = fetchJson(uri, appName);
            return validate(extractConfig(json)).toString();
        } catch (PlayerException e) {
            // Errors from fetching, extracting or validating all pass through here, so every one
            // carries the request's URL and app name.
            throw e
                    .setLevel(PlayerException.Level.CRITICAL)
                    .addContext("uri", uri)
                    .addContext("appName", appName);
        }
    }

    @NonNull
    protected JSONObject extractConfig(@NonNull String stringData) throws PlayerException {
        try {
            // The body must be a JSON object holding a "config" object; malformed text or a
            // missing key raises JSONException, reported as a parse error.
            return new JSONObject(stringData).getJSONObject("config");
        } catch (JSONException je) {
            throw PlayerException.make(CONFIG_PARSE_ERROR, je);
        }
    }

    private String fetchJson(URI uri, String appName) throws PlayerException {
        try {
            return httpService.get(uri).header(REFERER_HEADER, resources.playerConfigRefererString(appName)).asString();
        } catch (RuntimeException e) {
            // Runtime failures from the HTTP call are wrapped as CONFIG_FETCH_ERROR.
            throw PlayerException.make(CONFIG_FETCH_ERROR, e);
        }
    }

    protected JSONObject validate(JSONObject jo) throws PlayerException {
        // Either field marks a service error. An errorUrl containing "loc" gives the location
        // error, one containing "site" gives the context error, and anything else gives the parse
        // error, including an empty errorUrl when only errorMsg is present. "loc" is tested first,
        // so a URL holding both words counts as a location error.
        if(jo.has(ERROR_MSG_KEY) || jo.has(ERROR_URL_KEY)) {
            String errorUrl = jo.optString(ERROR_URL_KEY);
            PlayerException exception = PlayerException.make(
                    errorUrl.contains("loc") ? CONFIG_LOCATION_ERROR : errorUrl.contains("site") ? CONFIG_CONTEXT_ERROR : CONFIG_PARSE_ERROR
            );
            Generics.<String>withNonblank(jo.optString(ERROR_MSG_KEY), exception::addMessage);
            Generics.<String>withNonblank(errorUrl, msg -> exception.addContext(ERROR_URL_KEY, msg));
            throw exception;
        }
        return jo;
    }

    private static class Key implements Comparable<Key> {
        @NonNull final MGID mgid;
        @NonNull final String appName;

        Key(@NonNull MGID mgid, @NonNull String appName) {
            this.mgid = mgid;
            this.appName = appName;
        }

        @Override
        public int compareTo(Key another) {
            int compValue = this.mgid.compareTo(another.mgid);
            // Orders keys by content id first, then by app name. equals agrees with this ordering,
            // and hashCode mixes the same two fields.
            return compValue == 0 ? this.appName.compareTo(another.appName) : compValue;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Key && this.compareTo((Key) obj) == 0;
        }

        @Override
        public int hashCode() {
            int result = mgid.hashCode();
            result = 31 * result + appName.hashCode();
            return result;
        }
    }
}
