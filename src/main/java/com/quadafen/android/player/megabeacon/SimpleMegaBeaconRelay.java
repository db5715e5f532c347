package com.quadafen.android.player.megabeacon;

import android.support.annotation.NonNull;

import com.quadafen.android.player.util.JSONUtil;
import com.quadafen.android.player.util.URIPattern;
import com.quadafen.log.PLog;
import com.quadafen.net.HttpService;
import com.quadafen.util.Utils;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simple implementation for <code>MegaBeaconMessenger</code> that sends MegaBeacon messages via
 * HTTP POST.
 */
public class SimpleMegaBeaconRelay implements MegaBeaconMessenger {
    /**
     * The {topic} placeholder is the only template parameter the constructor supplies when it
     * resolves this pattern.
     */
    public static final URIPattern DEFAULT_ENDPOINT_URI = URIPattern.forString("http://mb.beacons" +
            ".example/data/collect/v1/?__t={topic}&__mb_addHeader=true");
    /**
     * JSON bodies are encoded as UTF-8 so the bytes match the declared application/json content.
     */
    private static final Charset JSON_CHARSET = Charset.forName("UTF-8");

    private final String TAG = Utils.generateTagFor(this);
    private final HttpService httpService;
    private final URI endpointURI;

    /**
     * Constructs a SimpleMegaBeaconRelay for the provided HttpService, topic and MegaBeacon
     * endpoint URI.
     *
     * @param httpService The HttpService to be used to send messages to the MegaBeacon endpoint.
     * @param topic       The topic for the messages.
     * @param endpointURI The MegaBeacon endpoint URI. Must have a template parameter for the topic
     *                    named "topic".
     */
    public SimpleMegaBeaconRelay(@NonNull HttpService httpService, @NonNull String topic,
                                 @NonNull URIPattern endpointURI) {
        this.httpService = Utils.requireArgument("httpService", httpService);
        Utils.requireArgument("topic", topic);
        Utils.requireArgument("endpointURI", endpointURI);

        Map<String, String> map = Utils.buildMap(new HashMap<String, String>()).put("topic", topic).build();
        // Resolved once here, so every beacon from this relay goes to the same topic URI. A
        // different topic needs a new relay.
        this.endpointURI = endpointURI.toURI(map);
    }

    /**
     * Constructs a SimpleMegaBeaconRelay for the provided HttpService and topic to the
     * default
     * MegaBeacon endpoint URI (http://mb.beacons.example/data/collect/v1/?__t={topic}&__mb_addHeader=true).
     *
     * @param httpService The HttpService to be used to send messages to the MegaBeacon endpoint.
     * @param topic       The topic for the messages.
     */
    public SimpleMegaBeaconRelay(@NonNull HttpService httpService, @NonNull String topic) {
        this(httpService, topic, DEFAULT_ENDPOINT_URI);
    }

    @Override
    public void deliverBeacon(@NonNull JSONObject beacon) {
        // Each call wraps its single beacon as {"events":[beacon]}. Beacons are never batched
        // across calls.
        JSONObject json = new JSONObject();
        JSONArray events = new JSONArray();
        events.put(beacon);
        JSONUtil.set(json, "events", events);

        String jsonText = json.toString();
        // The whole payload is logged at info level on every delivery.
        PLog.i(TAG, String.format("MegaBeacon dispatching:\n%s\n", jsonText));

        // The response returned by asResponse is discarded, so deliverBeacon gives the caller
        // nothing about the outcome.
        httpService.post(endpointURI).header("Content-Type", "application/json")
                .body(new ByteArrayInputStream(jsonText.getBytes(JSON_CHARSET)))
                .asResponse();
    }
}
