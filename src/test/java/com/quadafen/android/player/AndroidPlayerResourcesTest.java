/*
 * Checks, on Robolectric's application, the values AndroidPlayerResources reads from the app's
 * resources, and that the Cordova config maps the player service to its plugin class.
 */
package com.quadafen.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlayerResourcesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsConfigUrlAndRefererFromTheAppResources() {
        AndroidPlayerResources resources = new AndroidPlayerResources(context.getResources(), "ad-id", context.getPackageName());

        assertEquals("http://localhost:8089/pmt", resources.playerConfigServiceUrlBase());
        assertEquals("android", resources.deviceCoreName());
        // The referer joins the given app name with the running build's manufacturer, model and
        // release, so the expected string is built from Build rather than written out.
        assertEquals("MyMTV (" + Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE + ") VMNPlayer/2.1.1",
                resources.playerConfigRefererString("MyMTV"));
    }

    @Test
    public void cordovaConfigMapsTheVmnPlayerServiceToThePlugin() {
        ConfigXmlParser parser = new ConfigXmlParser();
        // Parses the app's Cordova config through the context, which fills in the launch url and
        // the plugin entries read below.
        parser.parse(context);

        assertTrue(parser.getLaunchUrl().endsWith("/index.html"));
        // get() throws if no entry has this service, so a missing mapping fails the test before
        // the class name is compared.
        PluginEntry entry = parser.getPluginEntries().stream().filter(e -> e.service.equals("VMNPlayer")).findFirst().get();
        assertEquals("com.evterio.plugins.players.vmnimpl.VMNPlayerCordovaPlugin", entry.pluginClass);
    }
}
