/*
 * Builds ExoPlayer HLS sample sources for renditions. Each prepare creates a prepared rendition
 * whose constructor at once starts an asynchronous playlist fetch on the delegate looper, then
 * reports the rendition through the repeater. When the playlist arrives, a chunk source and a
 * sample source are built and delivered through a settable future; any failure completes that
 * future with a critical playback error. startBuffering prepares the source at the stored
 * position, and consume hands the first future over once, building a fresh one on later calls. The
 * handler, parser, bandwidth meter and user agent are shared by every rendition, and close
 * releases the audio receiver and the repeater.
 */
package com.quadafen.android.player.exo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.quadafen.android.player.BandwidthEstimator;
import com.quadafen.android.player.CorePlayer;
import com.quadafen.android.player.instrumentation.InstrumentationSession;
import com.quadafen.android.player.model.VMNRendition;
import com.quadafen.android.player.rendition.BufferController;
import com.quadafen.concurrent.SettableSignallingFuture;
import com.quadafen.concurrent.SignallingFuture;
import com.quadafen.functional.Optional;
import com.quadafen.mgmt.Owned;
import com.quadafen.mgmt.RegisteringRepeater;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ExoBufferController implements BufferController<ExoPreparedRendition> {

    /**
     * Recorded when the playlist arrives, and only if the rendition was prepared with a session.
     */
    public static final InstrumentationSession.MilestoneType HlsMasterManifestReceived = new InstrumentationSession.MilestoneType("HlsMasterManifestReceived");

    /**
     * 1 MiB serves both as the allocator's segment size and as the unit of the sample source
     * buffer size.
     */
    private static final int BUFFER_SEGMENT_SIZE = 1024 * 1024; // Default segment size

    private final Application application;
    @Owned @NonNull private final RegisteringRepeater<Delegate> repeater = new RegisteringRepeater<>(Delegate.class);
    /**
     * prepare reports each newly prepared rendition through this Delegate obtained from the
     * repeater.
     */
    @NonNull private final BufferController.Delegate delegator = repeater.get();

    /**
     * Only its looper is used, as the thread on which the playlist load calls back.
     */
    private final Handler handler;
    private final String userAgent;
    private final int bufferDepth;
    private final HlsPlaylistParser hlsPlaylistParser;
    private final BandwidthMeter bandwidthMeter;
    private final AudioCapabilitiesReceiver audioCapabilitiesReceiver;

    private ExoBufferController(Builder builder) {
        application = Utils.requireArgument("application", builder.application);
        handler = new Handler(Utils.requireArgument("delegateLooper", builder.delegateLooper));
        userAgent = Utils.withDefault(builder.userAgent, Defaults.DEFAULT_USER_AGENT);
        // Integer division: the default 64 gives 21, and times BUFFER_SEGMENT_SIZE that is
        // 22020096 bytes. The product fits in an int only while bufferSize is below 6144.
        bufferDepth =
                Utils.withDefault(builder.bufferSize, Defaults.DEFAULT_BUFFER_SIZE) / 3;
        hlsPlaylistParser = new HlsPlaylistParser();

        // Without an estimator, a default meter is used; otherwise an adapter relays the transfer
        // events and the bitrate query to the estimator. The same meter is shared by both data
        // sources and by the chunk source.
        bandwidthMeter = builder.bandwidthEstimator == null
                ? new DefaultBandwidthMeter()
                : new BandwidthMeter() {

            private final BandwidthEstimator delegate = builder.bandwidthEstimator;
            @Override public long getBitrateEstimate() {
                return delegate.getCurrentBandwidthEstimate();
            }
            @Override public void onTransferStart() {
                delegate.recordConnectionEstablished();
            }
            @Override public void onBytesTransferred(int bytesTransferred) {
                delegate.recordBytes(bytesTransferred);
            }
            @Override public void onTransferEnd() {
                delegate.recordConnectionEnded();
            }
        };

        // Capability changes are ignored.
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(application,
                audioCapabilities -> {
                });
        // Registered here for the life of the controller; close() is the only place it is
        // unregistered.
        audioCapabilitiesReceiver.register();
    }

    /**
     * Used when the builder leaves the matching field null.
     */
    private static class Defaults {
        private static final int DEFAULT_BUFFER_SIZE = 64;
        private static final String DEFAULT_USER_AGENT = "Default-user-agent";
    }

    @Override public ExoPreparedRendition prepare(VMNRendition rendition, long position, TimeUnit units) {
        // Without a session, no milestone is recorded.
        return prepare(null, rendition, position, units);
    }

    @Override
    public ExoPreparedRendition prepare(@Nullable InstrumentationSession session, VMNRendition rendition, long position, TimeUnit units) {
        // The constructor throws IndexOutOfBoundsException for a position at or past the known
        // duration, so in that case delegates are never told.
        final ExoPreparedRendition prepared = new ExoPreparedRenditionImpl(session, rendition, position, units);
        delegator.renditionPrepared(rendition, position, units);
        return prepared;
    }

    /**
     * Can throw DecoderQueryException; the playlist callback catches it and turns it into a
     * critical error.
     */
    private int[] extractVariantIndices(HlsMasterPlaylist master) throws MediaCodecUtil.DecoderQueryException {
        return VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(application, master.variants, null, false);
    }

    @Override public void registerDelegate(Delegate delegate) {repeater.registerDelegate(delegate);}
    @Override public void unregisterDelegate(Delegate delegate) {repeater.unregisterDelegate(delegate);}
    @Override public void close() {
        // Unregistering the receiver before closing the repeater means nothing is left registered
        // with the application once close returns.
        audioCapabilitiesReceiver.unregister();
        repeater.close();
    }

    public class ExoPreparedRenditionImpl implements ExoPreparedRendition {

        /**
         * Holds the future started by the constructor until consume takes it. futureMutex guards
         * consume's swap of this field.
         */
        private Optional<SignallingFuture<HlsSampleSource>> optFuture = Optional.empty();
        private final Object futureMutex = new Object();
        private final InstrumentationSession instrumentationSession;
        private final VMNRendition rendition;
        private final long preparedPosition;

        ExoPreparedRenditionImpl(InstrumentationSession session, VMNRendition rendition, long position, TimeUnit units) {
            this.instrumentationSession = session;
            this.rendition = rendition;
            final Optional<Long> optDurationMS = rendition.getDuration(TimeUnit.MILLISECONDS);
            // Both sides are compared in milliseconds. With a 120 s duration, a position of 120 s
            // (120000 ms) throws, while 119999 ms is accepted. With no known duration, nothing is
            // checked.
            if (optDurationMS.isPresent() && units.toMillis(position) >= optDurationMS.get()) {
                throw new IndexOutOfBoundsException("Attempt to prepare past end of rendition");
            }
            preparedPosition = units.toMillis(position);
            optFuture = Optional.of(buildSampleSource());
        }

        @Override public VMNRendition getRendition() {return rendition;}
        @Override public long getPreparedPosition(TimeUnit units) {
            // Converts from the stored milliseconds with truncation; 1500 ms asked for in seconds
            // gives 1.
            return units.convert(preparedPosition, TimeUnit.MILLISECONDS);
        }

        @NonNull
        private SignallingFuture<HlsSampleSource> buildSampleSource() {
            final SettableSignallingFuture<HlsSampleSource> sf = new SettableSignallingFuture<>();
            try {
                final String src = rendition.getSource().toString();
                final UriDataSource dataSource = new DefaultUriDataSource(application,
                        bandwidthMeter, userAgent);
                final ManifestFetcher<HlsPlaylist> mf =
                        new ManifestFetcher<>(src, dataSource, hlsPlaylistParser);
                final LoadControl lc =
                        new DefaultLoadControl((new DefaultAllocator(BUFFER_SEGMENT_SIZE)));

                // The callbacks run on the handler's looper, not on the caller's thread.
                mf.singleLoad(handler.getLooper(), new ManifestFetcher.ManifestCallback<HlsPlaylist>() {
                    @Override public void onSingleManifest(HlsPlaylist playlist) {
                        if (null != instrumentationSession) {
                            instrumentationSession.milestoneReached(HlsMasterManifestReceived);
                        }
                        try {
                            // a single media playlist is its own one variant: there are no variants to choose from
                            final HlsChunkSource cs = new HlsChunkSource(
                                    new DefaultUriDataSource(application, bandwidthMeter, userAgent),
                                    src,
                                    playlist,
                                    bandwidthMeter,
                                    playlist instanceof HlsMasterPlaylist ? extractVariantIndices((HlsMasterPlaylist) playlist) : null,
                                    3);
                            // The buffer size passed here is in bytes: bufferDepth segments of 1
                            // MiB.
                            final HlsSampleSource ss = new HlsSampleSource(cs, lc, bufferDepth * BUFFER_SEGMENT_SIZE);
                            sf.set(ss);
                        } catch (RuntimeException | MediaCodecUtil.DecoderQueryException ex) {
                            sf.setException(PlayerException.make(CorePlayer.PLAYBACK_ERROR, ex)
                                    .setLevel(PlayerException.Level.CRITICAL));
                        }
                    }

                    // A failure to load or parse the playlist completes the future with a critical
                    // playback error, just like a failure while building the sources.
                    @Override public void onSingleManifestError(IOException e) {
                        sf.setException(PlayerException.make(CorePlayer.PLAYBACK_ERROR, e)
                                .setLevel(PlayerException.Level.CRITICAL));
                    }
                });
            } catch (RuntimeException ex) {
                sf.setException(PlayerException.make(CorePlayer.PLAYBACK_ERROR, ex)
                        .setLevel(PlayerException.Level.CRITICAL));
            }
            return sf;
        }

        @Override public void startBuffering() {
            // Acts only while the constructor's future is still held, that is, before consume.
            // Once the source is available, it is prepared at the stored position in microseconds;
            // for example, 2500 ms becomes 2500000 µs.
            optFuture.with(op -> op.notify(ss -> ss.get().prepare(TimeUnit.MILLISECONDS.toMicros(preparedPosition))));
        }

        /**
         * The first call returns the future from construction, and the finally block clears it so
         * that no later call gets the same one. Later calls start a fresh playlist load through
         * buildSampleSource. The lock keeps two concurrent callers from both taking the first
         * future.
         */
        @Override public SignallingFuture<HlsSampleSource> consume() {
            synchronized (futureMutex) {
                if (optFuture.isPresent()) {
                    try {
                        return optFuture.get();
                    } finally {
                        optFuture = Optional.empty();
                    }
                } else return buildSampleSource();
            }
        }

        @Override public void close() {}

        @Override public String toString() {
            return "ExoPreparedRendition{" +
                    "rendition=" + rendition +
                    '}';
        }
    }

    enum Renderer {
        Video,
        Audio,
        Text,
        ID3;

        public int getIndex() {
            // Indices follow declaration order, so reordering the constants changes every
            // renderer's index.
            return ordinal();
        }
    }

    /**
     * delegateLooper and application are required and checked when the controller is built; the
     * optional fields left null fall back to Defaults.
     */
    public static class Builder {

        public final Looper delegateLooper;
        public final Application application;
        public BandwidthEstimator bandwidthEstimator;
        private String userAgent;
        public Boolean frameAccurateSeeking;
        public Integer bufferSize;

        public Builder(Looper looper, Application application) {
            this.delegateLooper = looper;
            this.application = application;
        }

        public Builder bandwidthEstimator(BandwidthEstimator val) { bandwidthEstimator = val; return this;}
        public Builder userAgent(String val) { userAgent = val; return this;}
        public Builder frameAccurateSeeking(Boolean val) { frameAccurateSeeking = val; return this;}
        public Builder bufferSize(Integer val) { bufferSize = val; return this;}

        public ExoBufferController build() { return new ExoBufferController(this);}
    }
}
