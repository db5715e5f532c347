/*
 * Request objects gather a method, URI, headers and an optional body through chained setters, and
 * nothing reaches the RequestHandler until asResponse, asInputStream, asString or execute is
 * called. Request is an inner class, so each one calls the handler of the service that made it.
 * asString and execute both read the response body stream and then close it. asString decodes the
 * body as UTF-8. Checked IOExceptions from reading or closing are rethrown as IORuntimeException.
 */
package com.quadafen.net;

import com.quadafen.util.IORuntimeException;
import com.quadafen.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds http requests and hands them to a {@link RequestHandler}. A request is only sent when
 * its result is asked for; failures are thrown unchecked ({@link IORuntimeException}).
 */
public class HttpService {

    private final RequestHandler requestHandler;

    public HttpService(RequestHandler requestHandler) {
        // The handler is checked once here, so no Request made by this service needs its own null
        // test before calling it.
        this.requestHandler = Utils.requireArgument("requestHandler", requestHandler);
    }

    public Request get(URI uri) {
        return method("GET").uri(uri);
    }

    public Request post(URI uri) {
        return method("POST").uri(uri);
    }

    public Request method(String method) {
        return new Request(method);
    }

    public interface RequestHandler {
        Response handleRequest(Request request);
    }

    public class Request {
        public final String method;
        public URI uri;
        /**
         * Insertion-ordered, so the handler sees headers in the order they were set. Setting a
         * name again replaces its value but keeps the position it first had.
         */
        public final Map<String, String> headers = new LinkedHashMap<>();
        public InputStream body;

        Request(String method) {
            this.method = method;
        }

        public Request uri(URI uri) {
            this.uri = uri;
            return this;
        }

        public Request header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Request body(InputStream body) {
            this.body = body;
            return this;
        }

        public Response asResponse() {
            // Each call hands this request to the handler again; no response is kept here, so
            // calling asString twice makes two calls.
            return requestHandler.handleRequest(this);
        }

        public InputStream asInputStream() {
            return asResponse().body;
        }

        // keeps the body as sent, line breaks included
        public String asString() {
            try (Reader reader = new InputStreamReader(asInputStream(), StandardCharsets.UTF_8)) {
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[4096];
                // Reads chunks of up to 4096 chars and appends only the n chars read, stopping
                // when read returns -1.
                for (int n; (n = reader.read(buffer)) != -1; ) {
                    sb.append(buffer, 0, n);
                }
                return sb.toString();
            } catch (IOException e) {
                throw new IORuntimeException(e);
            }
        }

        public void execute() {
            try {
                // The body is closed unread; only the call to the handler matters here.
                asInputStream().close();
            } catch (IOException e) {
                throw new IORuntimeException(e);
            }
        }

        @Override
        public String toString() {
            return method + " " + uri;
        }
    }

    public static class Response {
        public final InputStream body;

        public Response(InputStream body) {
            this.body = body;
        }
    }
}
