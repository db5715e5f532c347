/*
 * Turns the action names that Cordova hands to execute into calls on abstract player operations,
 * which a subclass implements. initialize first runs the base Cordova setup, then queues
 * initPluginView on the activity's UI thread. Each later JavaScript call goes through execute,
 * which picks the one matching handler and passes along the call's arguments and callback context.
 * Events go the other way through the two onStateChange hooks, which the subclass uses to push a
 * state name, with optional parameters, back to JavaScript.
 */
package com.evterio.plugins.players.vmnimpl;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractPlayerCordovaPlugin extends CordovaPlugin {
    private static String TAG = "AbstractPlayerCordovaPlugin";

    // Actions
    public static String INIT_ACTION = "init";
    public static String SETSOURCE_ACTION = "setSource";
    public static String SKIP_ACTION = "skip";
    public static String RESUME_ACTION = "resume";
    public static String PAUSE_ACTION = "pause";
    public static String PLAYPAUSE_ACTION = "playPause";
    public static String STOP_ACTION = "stop";
    public static String ISPLAYING_ACTION = "isPlaying";
    public static String SETEVENTLISTENER_ACTION = "setEventListener";
    public static String GETSTATE_ACTION = "getState";
    public static String GETELAPSEDTIME_ACTION = "getElapsedTime";
    public static String GETDURATION_ACTION = "getDuration";


    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
        // runOnUiThread runs the task at once if initialize is already on the UI thread; otherwise
        // it posts the task. So initPluginView can finish after initialize has returned, and
        // subclasses may touch views inside it.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbstractPlayerCordovaPlugin.this.initPluginView(cordova, webView);
            }
        });
    }


    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        boolean result;
        // A null or empty action returns false, which Cordova reports back to JavaScript as an
        // invalid action.
        if (action != null && !action.equals("")) {
            if (action.equals(INIT_ACTION)) {
                // init is the one handler that gets no arguments and no callback context, so it
                // cannot answer the JavaScript caller.
                this.init();
            } else if (action.equals(SETSOURCE_ACTION)) {
                this.setSource(data, callbackContext);
            } else if (action.equals(SKIP_ACTION)) {
                this.skip(data, callbackContext);
            } else if (action.equals(RESUME_ACTION)) {
                this.resume(data, callbackContext);
            } else if (action.equals(PAUSE_ACTION)) {
                this.pause(data, callbackContext);
            } else if (action.equals(PLAYPAUSE_ACTION)) {
                this.playPause(data, callbackContext);
            } else if (action.equals(STOP_ACTION)) {
                this.stop(data, callbackContext);
            } else if (action.equals(ISPLAYING_ACTION)) {
                this.isPlaying(data, callbackContext);
            } else if (action.equals(SETEVENTLISTENER_ACTION)) {
                this.setListener(data, callbackContext);
            } else if (action.equals(GETSTATE_ACTION)) {
                this.getState(data, callbackContext);
            } else if (action.equals(GETELAPSEDTIME_ACTION)) {
                this.getElapsedTime(data, callbackContext);
            } else if (action.equals(GETDURATION_ACTION)) {
                this.getDuration(data, callbackContext);
            }
            // Any non-empty action returns true, including a name that matches none of the
            // branches. Whether JavaScript gets a reply is up to each handler and its use of
            // callbackContext.
            result = true;
        } else {
            result = false;
        }

        return result;
    }


    /**
     * Called once per initialize, on the UI thread, with the same cordova and webView objects.
     */
    protected abstract void initPluginView(CordovaInterface cordova, CordovaWebView webView);

    protected abstract void init();
    protected abstract void setSource(JSONArray data, CallbackContext callbackContext);
    protected abstract void skip(JSONArray data, CallbackContext callbackContext);
    protected abstract void resume(JSONArray data, CallbackContext callbackContext);
    protected abstract void pause(JSONArray data, CallbackContext callbackContext);
    protected abstract void playPause(JSONArray data, CallbackContext callbackContext);
    protected abstract void stop(JSONArray data, CallbackContext callbackContext);
    protected abstract void isPlaying(JSONArray data, CallbackContext callbackContext);
    protected abstract void getState(JSONArray data, CallbackContext callbackContext);
    protected abstract void getElapsedTime(JSONArray data, CallbackContext callbackContext);
    protected abstract void getDuration(JSONArray data, CallbackContext callbackContext);

    /**
     * Receives the callback context of the setEventListener call. Subclasses deliver later state
     * events through it.
     */
    protected abstract void setListener(JSONArray data, CallbackContext callbackContext);

    /**
     * Hook for the subclass to report a player state by name, together with a JSON object of
     * details for that state.
     */
    protected abstract void onStateChange(String state, JSONObject params);
    /**
     * Variant for states that carry no details.
     */
    protected abstract void onStateChange(String state);
}
