package com.selnozo.mymtv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.quadafen.android.player.view.VideoSurfaceView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The host parts that Robolectric, our Android, lacks: the Surface the system creates for a shown video view, the
 * page's cordova.exec calls, and the main looper running in real time.
 */
public final class Host {

    private final VideoSurfaceView videoView;
    private final Surface surface = new Surface(new SurfaceTexture(false));
    private final Set<SurfaceHolder.Callback> created = new HashSet<>();
    /** Runs after each step of the main looper. */
    public Runnable onStep = () -> { };

    public Host(VideoSurfaceView videoView) {
        this.videoView = videoView;
    }

    /** Runs the main looper for the given time, in step with the real clock, as the device would. */
    public void run(long millis) {
        final long end = System.currentTimeMillis() + millis;
        do {
            createSurface();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            onStep.run();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Hands each holder callback that hasn't had it yet the Surface, as the system does once the view is shown. */
    private void createSurface() {
        final ShadowSurfaceView.FakeSurfaceHolder fake = (ShadowSurfaceView.FakeSurfaceHolder) videoView.getHolder();
        final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : fake.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            if (created.add(callback)) {
                callback.surfaceCreated(holder);
            }
        }
    }

    /** The plugin instance that the activity's own Cordova PluginManager holds for the service. */
    public static CordovaPlugin plugin(CordovaActivity activity, String service) {
        return webView(activity).getPluginManager().getPlugin(service);
    }

    /** Calls the plugin as cordova.exec does, with a CallbackContext that hands each result to the reply consumer. */
    public static void exec(CordovaActivity activity, CordovaPlugin plugin, String action, String rawArgs,
                            String callbackId, Consumer<PluginResult> reply) throws JSONException {
        plugin.execute(action, rawArgs, new CallbackContext(callbackId, webView(activity)) {
            @Override
            public void sendPluginResult(PluginResult result) {
                reply.accept(result);
            }
        });
    }

    private static CordovaWebView webView(CordovaActivity activity) {
        try {
            final Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            return (CordovaWebView) appView.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
