/*
 * Gathers in one place the construction of the ExoPlayer engine, its video, audio, caption and
 * metadata renderers, the Handlers they report through, and the core player, so code holding the
 * module can get these parts from it rather than calling constructors itself. It keeps the player
 * context and an Android Context, and only the video renderer uses the latter. exoCorePlayer hands
 * the module itself to the ExoCorePlayer it builds, which gives that player every factory method
 * here and the public parent.
 */
package com.quadafen.android.player.exo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.metadata.MetadataParser;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.text.eia608.Eia608TrackRenderer;
import com.quadafen.android.concurrent.LooperExecutor;
import com.quadafen.android.player.JavaPlayerContext;
import com.quadafen.concurrent.BlockingReference;
import com.quadafen.concurrent.BlockingReferenceImpl;

/**
 * Builds the ExoPlayer parts of a player: the engine, its renderers, and the core player over them.
 */
public class ExoModule {

    /**
     * Public so anyone holding the module, including the core player built from it, can reach the
     * player context.
     */
    @NonNull public final JavaPlayerContext parent;
    @NonNull private final Context context;

    public ExoModule(@NonNull final JavaPlayerContext parent, @NonNull final Context context) {
        this.parent = parent;
        this.context = context;
    }

    @NonNull
    public ExoCorePlayer exoCorePlayer(@NonNull final LooperExecutor controlThread, final boolean offScreenRender) {
        // The flag is applied before the player is returned, so the caller never holds it
        // unconfigured.
        final ExoCorePlayer player = new ExoCorePlayer(this, controlThread);
        player.setOffScreenRender(offScreenRender);
        return player;
    }

    @NonNull
    public <T> BlockingReference<T> blockingReferenceFor(final T initialValue) {
        // Each call gives a fresh reference holding initialValue; nothing is shared between calls.
        return new BlockingReferenceImpl<>(initialValue);
    }

    @NonNull
    public Handler handlerFor(@NonNull final Looper looper) {
        return new Handler(looper);
    }

    /**
     * The engine, with a renderer for each of {@link ExoBufferController.Renderer}. It reports to the Looper of the
     * calling thread.
     */
    @NonNull
    public ExoPlayer exoPlayer() {
        // The track count equals the number of ExoBufferController.Renderer constants, so adding a
        // constant changes how many renderer slots the engine is made with.
        return ExoPlayer.Factory.newInstance(ExoBufferController.Renderer.values().length);
    }

    @NonNull
    public MediaCodecVideoTrackRenderer videoRendererFor(@NonNull final SampleSource source, @NonNull final Handler handler,
                                                         @NonNull final MediaCodecVideoTrackRenderer.EventListener listener) {
        // The Android Context kept by the module is passed only here.
        return new MediaCodecVideoTrackRenderer(context, source, handler, listener);
    }

    @NonNull
    public MediaCodecAudioTrackRenderer audioRendererFor(@NonNull final SampleSource source, @NonNull final Handler handler) {
        // Takes a handler for events but no listener, unlike the video renderer.
        return new MediaCodecAudioTrackRenderer(source, handler);
    }

    @NonNull
    public Eia608TrackRenderer eia608RendererFor(@NonNull final SampleSource source, @NonNull final TextRenderer renderer,
                                                 @NonNull final Looper looper) {
        return new Eia608TrackRenderer(source, renderer, looper);
    }

    @NonNull
    public <T> MetadataTrackRenderer<T> metadataRendererFor(@NonNull final SampleSource source,
                                                           @NonNull final MetadataParser<T> parser,
                                                           @NonNull final MetadataTrackRenderer.MetadataRenderer<T> renderer,
                                                           @NonNull final Looper looper) {
        return new MetadataTrackRenderer<>(source, parser, renderer, looper);
    }
}
