/*
 * Checks that PlayerConfigServiceImpl keeps a successful config but not a failure. A scripted
 * HttpService fails its first request and succeeds after it, and the request count shows which
 * calls reached it.
 */
package com.quadafen.android.player.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.quadafen.android.player.PlayerResources;
import com.quadafen.android.player.model.MGID;
import com.quadafen.concurrent.Concurrency;
import com.quadafen.concurrent.SignallingExecutors;
import com.quadafen.net.HttpService;
import com.quadafen.util.IORuntimeException;
import com.quadafen.util.Io;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerConfigServiceTest {

    @Test
    public void aFailedFetchIsTriedAgainOnTheNextRequest() {
        // A one-element array, so the lambda can count requests.
        int[] requests = {0};
        HttpService http = new HttpService(request -> {
            if (requests[0]++ == 0) throw new IORuntimeException("down");
            return new HttpService.Response(Io.toInputStream("{\"config\":{\"a\":1}}"));
        });
        PlayerResources resources = Utils.simpleProxy(PlayerResources.class, (proxy, method, args) -> "http://localhost/pmt");
        PlayerConfigServiceImpl service = new PlayerConfigServiceImpl(http, resources,
                SignallingExecutors.signallingExecutor(Concurrency.sameThreadExecutor()));
        MGID mgid = MGID.make("mgid:arc:video:mtv.com:1001");

        // The first request fails, and the failure reaches get as a PlayerException.
        assertThrows(PlayerException.class, () -> service.getPlayerConfig(mgid, "app").get());
        assertEquals("{\"a\":1}", service.getPlayerConfig(mgid, "app").get());
        assertEquals("{\"a\":1}", service.getPlayerConfig(mgid, "app").get());
        // Two requests for three calls: the failure was retried, and the success was served again
        // without a fetch.
        assertEquals(2, requests[0]);
    }
}
