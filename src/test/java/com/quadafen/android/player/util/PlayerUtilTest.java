/*
 * Two Robolectric tests. The first checks that JSONUtil's opt readers return Optionals of the
 * requested numeric type and treat a JSON null as absent. The second checks that CuepointSet adds
 * a position delegate when its video player is set and removes it when the player is cleared. A
 * recording proxy stands in for ContentPlayer, so the delegates registered through the player can
 * be counted and called directly.
 */
package com.quadafen.android.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;

import com.quadafen.android.concurrent.LooperExecutorWrapper;
import com.quadafen.android.player.ContentPlayer;
import com.quadafen.android.player.CorePlayer;
import com.quadafen.android.player.LoadingManager;
import com.quadafen.android.player.VMNVideoPlayerImpl;
import com.quadafen.android.player.instrumentation.InstrumentationService;
import com.quadafen.functional.Optional;
import com.quadafen.util.BaseErrorHandler;
import com.quadafen.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerUtilTest {

    @Test
    public void numbersComeBackAsTheAskedType() throws Exception {
        // "big" is beyond int range (5,000,000,000 > 2,147,483,647), so reading it as a float
        // shows no int step on the way. "none" is a JSON null, which the last assert expects to
        // read as absent.
        JSONObject json = new JSONObject("{\"ratio\":1.5,\"big\":5000000000,\"id\":7,\"none\":null}");
        Float ratio = JSONUtil.optFloat(json, "ratio").get();
        assertEquals(1.5f, ratio, 0f);
        Integer id = JSONUtil.optInteger(json, "id").get();
        assertEquals(7, (int) id);
        Float big = JSONUtil.optFloat(json, "big").get();
        // 5e9 is 9,765,625 × 512, and 9,765,625 fits in a float's 24-bit mantissa, so a zero delta
        // is exact.
        assertEquals(5e9f, big, 0f);
        assertFalse(JSONUtil.optString(json, "none").isPresent());
    }

    @Test
    public void clearingThePlayerStopsTheCuepoints() {
        List<ContentPlayer.Delegate> delegates = new ArrayList<>();
        // Records each delegate passed to registerDelegate and drops it again on
        // unregisterDelegate; every call returns null.
        ContentPlayer content = Utils.simpleProxy(ContentPlayer.class, new Utils.ObjectInvocationHandler() {
            @Override protected Object doInvoke(Object proxy, Method method, Object... args) {
                if (method.getName().equals("registerDelegate")) delegates.add((ContentPlayer.Delegate) args[0]);
                if (method.getName().equals("unregisterDelegate")) delegates.remove(args[0]);
                return null;
            }
        });
        VMNVideoPlayerImpl player = new VMNVideoPlayerImpl(content,
                Utils.simpleProxy(CorePlayer.class, Utils.emptyInvocationHandler()),
                new LooperExecutorWrapper(Looper.getMainLooper()), new InstrumentationService(() -> 0L),
                new BaseErrorHandler(), Optional.of(Looper.getMainLooper()), Collections.emptySet(), false,
                new LoadingManager());
        // The player may register delegates of its own on the content player while it is built, so
        // the baseline is counted after construction and only the change is asserted.
        int own = delegates.size();
        List<Object> fired = new ArrayList<>();
        // A single cue point whose predicate accepts any interval, so any position change should
        // fire it once into fired.
        CuepointSet cuepoints = new CuepointSet.Builder().addCuePoint(interval -> true, fired::add).build();

        // Setting the player adds exactly one delegate after those already present, which is why
        // index own reaches it below.
        cuepoints.setVideoPlayer(Optional.of(player));
        assertEquals(own + 1, delegates.size());
        // Calling the delegate directly stands in for the content player reporting a position
        // change.
        delegates.get(own).positionChanged(null, null);
        assertEquals(1, fired.size());

        // An empty Optional must unregister that same delegate, bringing the count back to the
        // baseline.
        cuepoints.setVideoPlayer(Optional.empty());
        assertEquals(own, delegates.size());
    }
}
