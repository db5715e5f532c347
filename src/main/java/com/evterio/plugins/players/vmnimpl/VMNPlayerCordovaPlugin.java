/*
 * Implements each player action by calling the PlayerInterface stored in App, so App.setPlayer
 * must run before actions arrive. setListener keeps the callback context of the setEventListener
 * call; onStateChange sends every state event through it as a kept result, so one JavaScript
 * callback fires many times. Of the control actions, only setSource replies, and only on failure.
 * isPlaying and getState answer with success, while elapsed time and duration come back as kept OK
 * results. lastState records the most recent event name for getState.
 */
package com.evterio.plugins.players.vmnimpl;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VMNPlayerCordovaPlugin extends AbstractPlayerCordovaPlugin {

    private static String TAG = "VMNPlayerImpl";
    private Activity activity;

    /**
     * Assigned only by setListener; onStateChange sends every event through it.
     */
    private CallbackContext eventCallbackContext;
    /**
     * Null until the first state event arrives.
     */
    private String lastState;

    @Override
    protected void initPluginView(CordovaInterface cordova, CordovaWebView webView) {
        activity = cordova.getActivity();
    }

    // Action Used Methods
    @Override
    protected void init() {
        // Registers as the event listener but stores no callback context; only setListener assigns
        // eventCallbackContext.
        App.getPlayer().setEventListener(this);
    }

    @Override
    protected void setSource(final JSONArray data, final CallbackContext callbackContext) {
        try {
            // Success sends no reply. Malformed input is answered with an error, while failures
            // preparing a session arrive later as state events.
            App.getPlayer().play(data);
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    @Override
    protected void skip(JSONArray data, CallbackContext callbackContext) {
        // Advances only when something is queued. With an empty queue the call does nothing, and
        // no reply is sent in either case.
        if (App.getPlayer().getQueue().size() > 0) {
            App.getPlayer().skip();
        }
    }

    @Override
    protected void resume(JSONArray data, CallbackContext callbackContext) {
        App.getPlayer().resume();
    }

    @Override
    protected void pause(JSONArray data, CallbackContext callbackContext) {
        App.getPlayer().pause();
    }

    @Override
    protected void playPause(JSONArray data, CallbackContext callbackContext) {
        App.getPlayer().playPause();
    }

    @Override
    protected void stop(JSONArray data, CallbackContext callbackContext) {
        App.getPlayer().stop();
    }

    @Override
    protected void isPlaying(JSONArray data, CallbackContext callbackContext) {
        try {
            boolean isPlaying = App.getPlayer().isPlaying();
            JSONObject result = new JSONObject();
            result.put("isPlaying", isPlaying);
            callbackContext.success(result);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    private static final int UI_ANIMATION_DELAY = 300;
    private boolean mVisible;
    private final Handler mHideHandler = new Handler();

    @Override
    protected void getState(JSONArray data, CallbackContext callbackContext) {
        try {
            JSONObject result = new JSONObject();
            // Before any event lastState is null, and org.json's put with a null value removes the
            // key, so the reply is {}.
            result.put("state", lastState);
            callbackContext.success(result);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    @Override
    protected void getElapsedTime(JSONArray data, CallbackContext callbackContext) {
        // Elapsed time is in milliseconds. setKeepCallback(true) keeps the JavaScript callback
        // registered after this result.
        PluginResult result = new PluginResult(PluginResult.Status.OK, App.getPlayer().getElapsedTime());
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    @Override
    protected void getDuration(JSONArray data, CallbackContext callbackContext) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, App.getPlayer().getDuration());
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    // Event Listeners
    @Override
    protected void setListener(JSONArray data, CallbackContext callbackContext) {
        // A later setEventListener call replaces the stored context, so only the newest callback
        // receives events.
        this.eventCallbackContext = callbackContext;
        App.getPlayer().setEventListener(this);
    }

    // Events
    @Override
    protected void onStateChange(String state, JSONObject params) {
        // Recorded before sending, so getState reflects this state even if the send fails.
        lastState = state;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("state", state);
            jsonObject.put("params", params);

            // The payload has the form
            // {"state":"didEndClip","params":{"isComplete":true,"hasNext":false}} and is kept so
            // that later events reuse the same callback.
            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
            result.setKeepCallback(true);
            this.eventCallbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected void onStateChange(String state) {
        lastState = state;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("state", state);

            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
            result.setKeepCallback(true);
            this.eventCallbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }
}
