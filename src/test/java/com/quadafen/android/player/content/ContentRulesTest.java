/*
 * Checks four content rules in isolation: MediaRSSValidator on parsed XML, MediaGenXmlParser's
 * mapping of error items to MediaGenException codes, PlayerConfigServiceImpl's mapping of failures
 * to its ErrorCode constants through a scripted HttpService, and the parsing of form factor
 * strings and MGIDs. The config service runs on a same-thread executor, so each fetch happens on
 * the calling thread.
 */
package com.quadafen.android.player.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import com.quadafen.android.player.PlayerResources;
import com.quadafen.android.player.model.MGID;
import com.quadafen.android.player.model.VMNClipImpl;
import com.quadafen.concurrent.Concurrency;
import com.quadafen.concurrent.SignallingExecutors;
import com.quadafen.net.HttpService;
import com.quadafen.util.BaseErrorHandler;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.IORuntimeException;
import com.quadafen.util.Io;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {

    /**
     * Its last part, ok, makes the scripted HTTP handler below return a valid config.
     */
    private static final MGID MGID_OK = MGID.make("mgid:arc:video:mtv.com:ok");

    @Test
    public void mrssValidatorRejectsMalformedFeeds() throws Exception {
        // The media prefix must be bound to this exact URI; the third bad feed binds it elsewhere
        // and is rejected.
        String ns = " xmlns:media=\"http://search.yahoo.com/mrss/\"";
        String item = "<item><guid>g</guid></item>";
        // The accepted shape is an rss root with the namespace, one channel, and an item with a
        // guid. Each bad feed below breaks one of these: wrong root, no namespace, wrong
        // namespace, no channel, two channels, no item, or an item without a guid.
        MediaRSSValidator.validateMRSSDocument(xml("<rss" + ns + "><channel><title/>" + item + "</channel></rss>"));

        for (String bad : new String[] {
                "<feed" + ns + "><channel>" + item + "</channel></feed>",
                "<rss><channel>" + item + "</channel></rss>",
                "<rss xmlns:media=\"http://example.com/\"><channel>" + item + "</channel></rss>",
                "<rss" + ns + "/>",
                "<rss" + ns + "><channel>" + item + "</channel><channel>" + item + "</channel></rss>",
                "<rss" + ns + "><channel><title>t</title></channel></rss>",
                "<rss" + ns + "><channel><item><title>t</title></item></channel></rss>"}) {
            // The feed text is the assertion message, so a failure names the feed that got
            // through.
            assertThrows(bad, IllegalStateException.class, () -> MediaRSSValidator.validateMRSSDocument(xml(bad)));
        }
    }

    @Test
    public void mediagenErrorItemsBecomeCodedExceptions() {
        MediaGenXmlParser parser = new MediaGenXmlParser(new BaseErrorHandler());
        // Each row holds the response text, the expected code name and the expected text. A known
        // code maps to its constant, an unknown one to DEFAULT, and a video without items to
        // NO_RENDITIONS with a fixed message.
        String[][] cases = {
                {"<package>\n<video>\n<item code=\"not_playable\">Not available here</item>\n</video>\n</package>", "NOT_PLAYABLE", "Not available here"},
                {"<package>\n<video>\n<item code=\"who_knows\">Odd</item>\n</video>\n</package>", "DEFAULT", "Odd"},
                {"<package>\n<video>\n</video>\n</package>", "NO_RENDITIONS", "Media gen xml response does not include a video"}};
        for (String[] c : cases) {
            MediaGenException e = assertThrows(MediaGenException.class, () -> parser.parseXml(new VMNClipImpl.Builder(MGID_OK), c[0]));
            assertEquals(c[1], e.getCode().name());
            assertEquals(c[2], e.getText());
        }
    }

    @Test
    public void playerConfigErrorsMapToLocationSiteAndParseCodes() {
        List<String> requests = new ArrayList<>();
        HttpService http = new HttpService(request -> {
            requests.add(request.uri + " " + request.headers.get("Referer"));
            // getQuery returns the decoded query, so for uri=mgid%3Aarc%3Avideo%3Amtv.com%3Aok the
            // text after the last colon is ok.
            String id = request.uri.getQuery().substring(request.uri.getQuery().lastIndexOf(':') + 1);
            if (id.equals("down")) throw new IORuntimeException("down");
            // notjson gets HTML, ok gets a config object, and any other id gets a config holding
            // an errorMsg and an errorUrl named after the id.
            String config = id.equals("notjson") ? "<html/>" : id.equals("ok") ? "{\"config\":{\"a\":1}}"
                    : "{\"config\":{\"errorUrl\":\"/errors/" + id + ".html\",\"errorMsg\":\"no\"}}";
            return new HttpService.Response(Io.toInputStream(config));
        });
        // Every PlayerResources method answers with the same base URL.
        PlayerResources resources = Utils.simpleProxy(PlayerResources.class, (proxy, method, args) -> "http://localhost/pmt");
        PlayerConfigServiceImpl service = new PlayerConfigServiceImpl(http, resources,
                SignallingExecutors.signallingExecutor(Concurrency.sameThreadExecutor()));

        // Only the value of the config field comes back, as JSON text.
        assertEquals("{\"a\":1}", service.getPlayerConfig(MGID_OK, "app").get());
        // One request is made, with the MGID URL-encoded into the uri parameter and the base URL
        // sent as Referer.
        assertEquals(List.of("http://localhost/pmt?uri=mgid%3Aarc%3Avideo%3Amtv.com%3Aok http://localhost/pmt"), requests);
        // An errorUrl naming loc or site maps to the location or context error. Any other
        // errorUrl, and a body that is not JSON, map to the parse error; a failed request maps to
        // the fetch error.
        assertFails(service, "loc", PlayerConfigServiceImpl.CONFIG_LOCATION_ERROR);
        assertFails(service, "site", PlayerConfigServiceImpl.CONFIG_CONTEXT_ERROR);
        assertFails(service, "other", PlayerConfigServiceImpl.CONFIG_PARSE_ERROR);
        assertFails(service, "notjson", PlayerConfigServiceImpl.CONFIG_PARSE_ERROR);
        assertFails(service, "down", PlayerConfigServiceImpl.CONFIG_FETCH_ERROR);
    }

    /**
     * Compares numeric codes, so an equal code held in another ErrorCode instance still passes.
     */
    private static void assertFails(PlayerConfigServiceImpl service, String id, ErrorCode code) {
        PlayerException e = assertThrows(PlayerException.class,
                () -> service.getPlayerConfig(MGID.make("mgid:arc:video:mtv.com:" + id), "app").get());
        assertEquals(code.code, e.getErrorCode().code);
    }

    @Test
    public void formFactorStringsAndMgidsParse() {
        // An empty string gives the defaults: autoplay, captions and fullscreen on, not
        // chromeless, single clip.
        FormFactor.FormFactors defaults = FormFactor.parseFormFactorString("");
        assertTrue(defaults.shouldAutoplay() && defaults.areCaptionsEnabled() && defaults.isFullscreenEnabled());
        assertFalse(defaults.isChromeless());
        assertEquals(FormFactor.ContentType.SINGLE_CLIP, defaults.getContentType());

        // Colon pairs separated by dots. This set turns chromeless on, turns the three other flags
        // off and selects playlist content.
        FormFactor.FormFactors set = FormFactor.parseFormFactorString("0:1.1:0.3:720.8:0.10:2.9:5");
        assertTrue(set.isChromeless());
        assertFalse(set.shouldAutoplay() || set.areCaptionsEnabled() || set.isFullscreenEnabled());
        assertEquals(FormFactor.ContentType.PLAYLIST, set.getContentType());
        assertEquals(FormFactor.ContentType.FULL_EPISODE, FormFactor.parseFormFactorString("10:1").getContentType());

        MGID mgid = MGID.make("mgid:arc:video:mtv.com:123");
        // make returns the same instance for an equal string.
        assertSame(mgid, MGID.make("mgid:arc:video:mtv.com:123"));
        assertEquals(List.of("arc", "video", "mtv.com", "123"), List.of(mgid.getCDN(), mgid.getContentType(), mgid.getDomain(), mgid.getIdentifier()));
        // Only three parts after mgid are too few, so the string is rejected.
        assertThrows(IllegalArgumentException.class, () -> MGID.make("mgid:arc:video:123"));
    }

    private static org.w3c.dom.Document xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }
}
