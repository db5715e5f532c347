// Stand-in for ExoPlayer v1's ManifestFetcher, written from this project's calls.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;

/** Fetches and parses a manifest. */
public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final UriDataSource uriDataSource;
    private final UriLoadable.Parser<T> parser;

    public ManifestFetcher(String manifestUri, UriDataSource uriDataSource, UriLoadable.Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.uriDataSource = uriDataSource;
        this.parser = parser;
    }

    /** Fetches once, on a thread of its own, and answers on the callback Looper. */
    public void singleLoad(Looper callbackLooper, ManifestCallback<T> callback) {
        final Handler callbackHandler = new Handler(callbackLooper);
        final Thread loader = new Thread(() -> {
            // Only an IOException reaches the callback in this stub, and any other exception ends
            // the thread with no answer; ExoPlayer's Loader also passes those on, wrapped as an
            // IOException.
            try {
                final T manifest = new UriLoadable<>(manifestUri, uriDataSource, parser).load();
                callbackHandler.post(() -> callback.onSingleManifest(manifest));
            } catch (IOException e) {
                callbackHandler.post(() -> callback.onSingleManifestError(e));
            }
        }, "ManifestFetcher");
        loader.setDaemon(true);
        loader.start();
    }
}
