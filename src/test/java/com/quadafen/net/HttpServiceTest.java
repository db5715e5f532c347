/*
 * Runs HttpService with UrlConnectionRequestHandler against a JDK HttpServer on a free localhost
 * port. Its /echo context records the method, the X-Test header and the body, then replies with
 * two item lines followed by the body. The tests check that a request goes out only when its
 * answer is read, that headers and bodies arrive, that line breaks survive, that a missing path
 * raises IORuntimeException, and how URIBuilder encodes parameters.
 */
package com.quadafen.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.quadafen.util.IORuntimeException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpServiceTest {

    /**
     * A CopyOnWriteArrayList, because the server's handler thread adds entries while the test
     * thread reads them.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private HttpService http;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A missing X-Test header is recorded as the text "null", which postSendsItsBody
            // expects.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " " + body);
            byte[] answer = ("<item/>\n<item/>\n" + body).getBytes(StandardCharsets.UTF_8);
            // The declared length matches the bytes written, so the client reads to an exact end.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        http = new HttpService(new UrlConnectionRequestHandler());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getSendsItsHeaderOnlyWhenAskedAndKeepsLineBreaks() {
        HttpService.Request request = http.get(URI.create(base + "/echo")).header("X-Test", "yes");
        // Building the request and adding a header sends nothing yet; it goes out on asString.
        assertEquals(0, received.size());

        // A GET has no body, so the echo adds nothing after the two item lines, and both newlines
        // must survive reading.
        assertEquals("<item/>\n<item/>\n", request.asString());
        assertEquals(List.of("GET yes "), received);
    }

    @Test
    public void postSendsItsBody() {
        String answer = http.post(URI.create(base + "/echo"))
                .body(new ByteArrayInputStream("{\"events\":[]}".getBytes(StandardCharsets.UTF_8)))
                .asString();

        assertEquals(List.of("POST null {\"events\":[]}"), received);
        assertEquals("<item/>\n<item/>\n{\"events\":[]}", answer);
    }

    @Test
    public void notFoundFailsUnchecked() {
        // No context matches /missing, so the server answers 404, and execute must surface that as
        // an unchecked IORuntimeException.
        assertThrows(IORuntimeException.class, () -> http.get(URI.create(base + "/missing")).execute());
    }

    @Test
    public void uriBuilderEncodesParamsOntoAnyQuery() {
        // The space becomes "+" and the UTF-8 "é" becomes %C3%A9, as in form encoding; ":" and "&"
        // are escaped so they cannot split the value.
        assertEquals("http://localhost/pmt?uri=mgid%3Aarc%3Avideo%3Amtv.com%3Aa+b%26c%C3%A9",
                new URIBuilder("http://localhost/pmt").param("uri", "mgid:arc:video:mtv.com:a b&cé").build().toString());
        // The existing query is kept and the new pair is appended after "&", with "=" in the key
        // and "/" in the value escaped as well.
        assertEquals("http://localhost/pmt?v=1&k%3D=%2F",
                new URIBuilder("http://localhost/pmt?v=1").param("k=", "/").build().toString());
    }
}
