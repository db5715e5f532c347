/*
 * Opens a connection for the request URI, copies the method, headers and an optional body, and
 * checks the status. It then buffers the whole response body in memory and returns it as a
 * byte-array stream, which lets the finally block disconnect without cutting off the caller. An
 * IOException anywhere becomes an IORuntimeException naming the request.
 */
package com.quadafen.net;

import com.quadafen.util.IORuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Sends a request with {@link HttpURLConnection}. The answer's body is read in full; a status
 * outside 2xx is a failure.
 */
public class UrlConnectionRequestHandler implements HttpService.RequestHandler {

    @Override
    public HttpService.Response handleRequest(HttpService.Request request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) request.uri.toURL().openConnection();
            connection.setRequestMethod(request.method);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                // The request's body stream is closed here together with the connection's output
                // stream.
                try (InputStream in = request.body; OutputStream out = connection.getOutputStream()) {
                    copy(in, out);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // Checked before the body is read, so a failing response's body is never read.
                throw new IORuntimeException(String.format("HTTP %d for %s", status, request));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, body);
            }
            return new HttpService.Response(new ByteArrayInputStream(body.toByteArray()));
        } catch (IOException e) {
            throw new IORuntimeException("Failed " + request, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        // read blocks until data arrives or the stream ends, and returns -1 at the end.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
