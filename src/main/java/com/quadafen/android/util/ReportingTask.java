/*
 * Builds a URI from a base URL and a copied parameter map, sends it with the given HTTP method,
 * and returns the response body as a string. The method defaults to GET when null. For POST, the
 * query string is also sent as the request body through a pipe.
 */
package com.quadafen.android.util;

import com.quadafen.net.HttpService;
import com.quadafen.net.URIBuilder;
import com.quadafen.util.Utils;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class ReportingTask implements Callable<String> {

    private static final String TAG = ReportingTask.class.getSimpleName();

    private final String baseUrl;
    private final Map<String, Object> urlParameters;
    private final String method;
    private final HttpService httpService;

    public ReportingTask(HttpService httpService, String method, String baseUrl, Map<String, Object> urlParameters) {
        this.baseUrl = baseUrl;
        // The map is copied, so later changes by the caller do not affect the request.
        this.urlParameters = new HashMap<>(urlParameters);
        this.method = method != null ? method : "GET";
        this.httpService = Utils.requireArgument("httpService", httpService);
    }

    @Override
    public String call() throws Exception {
        URIBuilder uriBuilder = new URIBuilder(baseUrl);
        for (Map.Entry<String, Object> p : urlParameters.entrySet()) {
            // Each value is sent as its toString; a null value throws NullPointerException.
            uriBuilder.param(p.getKey(), p.getValue().toString());
        }
        URI uri = uriBuilder.build();

        HttpService.Request request = httpService.method(method).uri(uri);

        if ("POST".equals(method)) {
            // the pipe holds the whole query: it is written here, before the request reads it on this same thread
            PipedInputStream is = new PipedInputStream(Math.max(1, uri.getQuery().getBytes("UTF-8").length));
            PipedOutputStream os = new PipedOutputStream(is);
            request.body(is);
            BufferedWriter requestWriter = null;

            try {
                requestWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                requestWriter.write(uri.getQuery());
            } finally {
                if (requestWriter != null) {
                    // Closing the writer flushes the buffered query into the pipe and closes it,
                    // so the reader sees end of stream right after the query.
                    requestWriter.close();
                }
            }
        }

        // The request runs here, after the POST body has been fully written.
        return request.asString();
    }
}
