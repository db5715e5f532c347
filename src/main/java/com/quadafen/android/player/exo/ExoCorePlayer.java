/*
 * Adapts an ExoPlayer instance to the CorePlayer contract by turning its state callbacks into
 * delegate events: rendition loaded, started, ended and unloaded, and playhead started, stalled,
 * unstalled, stopped, seeked and advanced. setRendition runs on the control thread and blocks
 * until the player listener moves the pending rendition into currentContent, or clears it on
 * unload. Unknown-duration (live) renditions are re-prepared from position zero whenever playback
 * is wanted, and a flag hides the transient state changes this causes. Surface and holder changes
 * share a mutex and decide whether the video renderer gets a surface and whether the player
 * actually plays.
 */
package com.quadafen.android.player.exo;

import android.media.MediaCodec;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.text.eia608.Eia608TrackRenderer;
import com.quadafen.android.concurrent.LooperExecutor;
import com.quadafen.android.player.CorePlayer;
import com.quadafen.android.player.model.PlayheadChangeType;
import com.quadafen.android.player.model.VMNRendition;
import com.quadafen.android.player.view.VideoSurfaceView;
import com.quadafen.concurrent.BasicSignal;
import com.quadafen.concurrent.BlockingReference;
import com.quadafen.concurrent.Signal;
import com.quadafen.concurrent.Updater;
import com.quadafen.functional.Optional;
import com.quadafen.log.PLog;
import com.quadafen.mgmt.Owned;
import com.quadafen.mgmt.ReflectiveCloser;
import com.quadafen.mgmt.RegisteringRepeater;
import com.quadafen.mgmt.Updatable;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.google.android.exoplayer.ExoPlayer.STATE_BUFFERING;
import static com.google.android.exoplayer.ExoPlayer.STATE_ENDED;
import static com.google.android.exoplayer.ExoPlayer.STATE_IDLE;
import static com.google.android.exoplayer.ExoPlayer.STATE_PREPARING;
import static com.google.android.exoplayer.ExoPlayer.STATE_READY;
import static com.google.android.exoplayer.MediaCodecVideoTrackRenderer.MSG_SET_SURFACE;
import static com.quadafen.util.PlayerException.Level.CRITICAL;
import static com.quadafen.util.PlayerException.Level.FATAL;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * The requested playWhenReady is kept apart from what the player is told: the player only plays
 * when it is requested and there is a surface or off-screen rendering is on.
 */
public class ExoCorePlayer implements CorePlayer<ExoPreparedRendition>, Updatable {
    @NonNull private final String TAG = Utils.generateTagFor(this);

    @Owned
    @NonNull private final ReflectiveCloser disposer = new ReflectiveCloser(this);
    @Owned
    @NonNull private final RegisteringRepeater<Delegate> repeater = new RegisteringRepeater<>(Delegate.class);

    /**
     * Every delegate event below is sent through this object, which comes from repeater;
     * registerDelegate and unregisterDelegate change the set of delegates it reaches.
     */
    @Owned
    @NonNull private final Delegate delegator = repeater.get();

    /**
     * Guards surface, surfaceHolder and the renderer surface messages, which are changed both from
     * holder callbacks and from the control thread.
     */
    private final Object mutex = new Object();

    @NonNull private final ExoModule module;
    @NonNull private final Updater updater;
    @NonNull private final LooperExecutor controlThread;
    /**
     * playWhenReady is the caller's request; lastPlayWhenReady is the last value the player
     * reported to the listener.
     */
    private boolean playWhenReady, lastPlayWhenReady, offScreenRender;
    /**
     * True while a live rendition is being re-prepared; the listener ignores state changes until
     * it clears this, and the refresh task waits on it.
     */
    @NonNull private final BlockingReference<Boolean> seekingToLive;
    /**
     * Set by setRendition before prepare and moved into currentContent by the listener once the
     * player leaves the preparing state, or by onPlayerError.
     */
    @NonNull private Optional<VMNRendition> pendingContent = Optional.empty();
    /**
     * Empty whenever no rendition is playing; getPosition returns zero and the playhead events are
     * skipped while it is empty.
     */
    @NonNull private final BlockingReference<Optional<VMNRendition>> currentContent;
    /**
     * Last playhead position in milliseconds that was reported to delegates; each playhead event
     * uses it as the old position and then replaces it.
     */
    private long lastPosition;
    /**
     * Starts at zero, below every ExoPlayer state, so the first reported state counts as a rise
     * out of preparing.
     */
    private int lastPlaybackState;
    @Nullable private Surface surface;
    @Nullable private SurfaceHolder surfaceHolder;
    @Nullable private VideoSurfaceView surfaceView;
    @Nullable private ExoPreparedRendition preparedRendition;

    @Owned
    @NonNull private final Handler handler;
    @Owned
    @NonNull private final ExoPlayer player;
    /**
     * Reassigned by each setupRenderers call, so surface messages always go to the renderer from
     * the latest prepare.
     */
    @Nullable private MediaCodecVideoTrackRenderer videoTrackRenderer;
    @NonNull private final BasicSignal<List<Cue>> subtitleCueSignal = new BasicSignal<>();

    public ExoCorePlayer(@NonNull final ExoModule module, @NonNull final LooperExecutor controlThread) {
        PLog.i(TAG, "Creating new ExoPlayer player instance");
        this.module = module;
        this.updater = module.parent.getPerSecondUpdater();
        this.controlThread = controlThread;
        // Both start true, so the first ready transition after a prepare counts as a start without
        // a change in playWhenReady.
        this.playWhenReady = this.lastPlayWhenReady = true;
        this.seekingToLive = module.blockingReferenceFor( false );
        this.currentContent = module.blockingReferenceFor( Optional.empty() );
        this.handler = module.handlerFor( controlThread.getLooper() );
        this.player = module.exoPlayer();
        // No rendition is prepared yet, so this only pushes the initial play flag; with no surface
        // and no off-screen rendering the player is told false.
        updateExoPlayWhenReady( player );
        // From now on update() is called periodically to report Advanced playhead events.
        updater.registerDelegate( this );

        player.addListener(new ExoPlayer.Listener() {
            @Override
            public void onPlayerStateChanged(final boolean newPlayWhenReady, final int newState) {
                // The previous values are captured before they are overwritten, because every
                // check below compares old against new; they are updated even when the change is
                // then ignored for a live refresh.
                final boolean oldPlayWhenReady = lastPlayWhenReady;
                final int oldState = lastPlaybackState;
                lastPlayWhenReady = newPlayWhenReady;
                lastPlaybackState = newState;

                if (seekingToLive.get()) {
                    // while refreshing a live stream, ignore changes until the state reaches buffering or drops to idle
                    if (newState != STATE_IDLE && (oldState >= STATE_BUFFERING || newState < STATE_BUFFERING)) {
                        return;
                    }
                    seekingToLive.set(false);
                }

                // Leaving idle or preparing: a rendition loaded by setRendition becomes current
                // here, which also releases the waitFor in setRendition. A live refresh has no
                // pending content, so it only emits Started.
                if (oldState <= STATE_PREPARING && newState > STATE_PREPARING) {
                    if (pendingContent.isPresent()) {
                        delegator.renditionStarted(pendingContent.get(), player.getCurrentPosition(), MILLISECONDS);
                        currentContent.set(pendingContent);
                        pendingContent = Optional.empty();
                    }

                    if (newPlayWhenReady) {
                        // Old and new positions are both lastPosition here, which setRendition or
                        // the refresh set to the position prepared.
                        emitPlayheadChangedAndCount(PlayheadChangeType.Started, lastPosition);
                    }
                }

                // The checks below are independent, so one callback can send several events; for
                // example, with play still requested, going from ready to buffering sends only
                // Stalled, and going back to ready sends only Unstalled.
                final long newPosition = getPosition(MILLISECONDS);
                if (!oldPlayWhenReady && newPlayWhenReady && (newState == STATE_READY || newState == STATE_BUFFERING)) {
                    emitPlayheadChangedAndCount(PlayheadChangeType.Started, newPosition);
                }
                if ((!oldPlayWhenReady || oldState != STATE_BUFFERING) && newPlayWhenReady && newState == STATE_BUFFERING) {
                    emitPlayheadChangedAndCount(PlayheadChangeType.Stalled, newPosition);
                }
                if (oldPlayWhenReady && oldState == STATE_BUFFERING && (!newPlayWhenReady || newState != STATE_BUFFERING)) {
                    emitPlayheadChangedAndCount(PlayheadChangeType.Unstalled, newPosition);
                }
                if (oldPlayWhenReady && (oldState == STATE_READY || oldState == STATE_BUFFERING) && !newPlayWhenReady) {
                    emitPlayheadChangedAndCount(PlayheadChangeType.Stopped, newPosition);
                }
                // Reaching ended sends a completed renditionEnded, then Stopped; currentContent
                // stays until the player drops back to idle.
                if (oldState < STATE_ENDED && newState >= STATE_ENDED) {
                    delegator.renditionEnded(currentContent.get().get(), true);
                    emitPlayheadChangedAndCount(PlayheadChangeType.Stopped, newPosition);
                }
                // Reached after player.stop() in setRendition, whose waitFor for an empty value
                // returns once this branch clears currentContent.
                if (oldState > STATE_PREPARING && newState <= STATE_PREPARING) {
                    // dropping back to idle without reaching the end means the rendition ended early
                    if (oldState != STATE_ENDED) {
                        delegator.renditionEnded(currentContent.get().get(), false);
                        if (newPlayWhenReady) {
                            emitPlayheadChangedAndCount(PlayheadChangeType.Stopped, newPosition);
                        }
                    }
                    currentContent.set( Optional.empty() );
                }
            }

            @Override
            public void onPlayWhenReadyCommitted() {

            }

            @Override
            public void onPlayerError(final ExoPlaybackException e) {
                if (pendingContent.isPresent()) {
                    // Promoting the pending rendition lets setRendition's waitFor return even
                    // though preparation failed.
                    currentContent.set( pendingContent );
                    pendingContent = Optional.empty();
                }
                delegator.error(PlayerException.make(PLAYBACK_ERROR, e).setLevel(CRITICAL));
            }

            private void emitPlayheadChangedAndCount(final PlayheadChangeType type, final long newPosition) {
                // currentContent must be present here; each caller runs only once a rendition has
                // become current.
                delegator.playheadChanged(type, currentContent.get().get(), lastPosition, newPosition, MILLISECONDS);
                lastPosition = newPosition;
            }
        });
    }

    @NonNull
    public Signal<List<Cue>> subtitleCueSignal() {
        return subtitleCueSignal;
    }

    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {
        // Repeated calls with the same value are ignored, so they neither touch the player nor
        // start another live refresh.
        if (this.playWhenReady != playWhenReady) {
            PLog.d(TAG, "playWhenReady changed to " + playWhenReady);
            this.playWhenReady = playWhenReady;
            updateExoPlayWhenReady(player);
        }
    }

    @Override
    public boolean willPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setOffScreenRender(final boolean offScreenRender) {
        if (this.offScreenRender != offScreenRender) {
            PLog.d(TAG, "offScreenRender changed to " + offScreenRender);
            this.offScreenRender = offScreenRender;
            updateExoPlayWhenReady(player);
        }
    }

    @Override
    public long getPosition(final TimeUnit unit) {
        // Positions are clamped below the known duration. For example, with a rendition duration
        // of 60000 ms and a player at 60010 ms this returns 59999, and once the player has ended
        // it returns the bound itself.
        final Optional<VMNRendition> optRendition = currentContent.get();
        if (!optRendition.isPresent()) {
            return 0L;
        }
        // An idle player has no useful position, so the last reported one is returned instead.
        if (player.getPlaybackState() == STATE_IDLE) {
            return unit.convert(lastPosition, MILLISECONDS);
        }
        final VMNRendition rendition = optRendition.get();
        long highestReportablePosition;
        if (rendition.getDuration(MILLISECONDS).isPresent()) {
            highestReportablePosition = rendition.getDuration(MILLISECONDS).get() - 1L;
        } else if (player.getDuration() == -1L) {
            // duration unknown to the player
            highestReportablePosition = player.getCurrentPosition();
        } else {
            highestReportablePosition = player.getDuration() - 1L;
        }
        if (player.getPlaybackState() != STATE_ENDED) {
            highestReportablePosition = Math.min(player.getCurrentPosition(), highestReportablePosition);
        }
        return unit.convert(highestReportablePosition, MILLISECONDS);
    }

    @Override
    public void setPosition(final long position, final TimeUnit unit) {
        // Must run on the control thread, like the listener's own updates to lastPosition.
        controlThread.checkCurrent();
        PLog.d(TAG, "Setting position to " + position + unit);
        final long newPosition = MILLISECONDS.convert(position, unit);
        final long oldPosition = lastPosition;
        // lastPosition moves even with no rendition loaded; the Seeked event and the seek happen
        // only when one is current, and the event goes out before the seek.
        lastPosition = newPosition;
        currentContent.get().with(rnd -> {
            delegator.playheadChanged(PlayheadChangeType.Seeked, rnd, oldPosition, newPosition, MILLISECONDS);
            player.seekTo(newPosition);
        });
    }

    @Override
    public long getBufferDepth(final TimeUnit unit) {
        controlThread.checkCurrent();
        // The player reports both positions in milliseconds; the difference is the media buffered
        // ahead of the playhead.
        return unit.convert( player.getBufferedPosition() - player.getCurrentPosition(), MILLISECONDS );
    }

    @Override
    public int getBufferedPercentage() {
        return player.getBufferedPercentage();
    }

    @Override
    public void setRendition(final Optional<ExoPreparedRendition> optContent) {
        controlThread.checkCurrent();
        // Unloading comes first so that each rendition is ended and unloaded before the next one
        // is loaded.
        if (currentContent.get().isPresent()) {
            PLog.d(TAG, "Unloading current rendition");
            final VMNRendition rendition = currentContent.get().get();
            // A player past idle is stopped and the call blocks until the listener clears
            // currentContent, after its renditionEnded event; an idle player has no listener
            // transition coming, so the field is cleared directly.
            if (lastPlaybackState > STATE_IDLE) {
                player.stop();
                currentContent.waitFor( Optional.empty() );
            } else {
                currentContent.set( Optional.empty() );
            }
            // Clearing this keeps a later play request from refreshing the unloaded rendition.
            preparedRendition = null;
            delegator.renditionUnloaded(rendition);
        }
        if (optContent.isPresent()) {
            preparedRendition = optContent.get();
            final HlsSampleSource sampleSource = preparedRendition.consume().get();

            PLog.d(TAG, "Setting rendition to " + preparedRendition);
            final VMNRendition rendition = preparedRendition.getRendition();
            final Optional<VMNRendition> pending = Optional.of(rendition);
            // Must be set before prepare so that the listener can promote it when the player
            // leaves the preparing state.
            pendingContent = pending;
            lastPosition = preparedRendition.getPreparedPosition( MILLISECONDS );
            // Seeking before prepare makes playback begin at the prepared position rather than at
            // zero.
            player.seekTo(lastPosition);
            delegator.renditionLoaded(rendition);
            player.prepare(setupRenderers(sampleSource));
            updateVideoSurface();
            // Blocks until the listener, or the error callback, makes this rendition current.
            currentContent.waitFor( pending );
        }
    }

    /**
     * The array order fixes each renderer's track index; updateVideoSurface takes the video index
     * from ExoBufferController.Renderer.Video, so the two must agree.
     */
    private TrackRenderer[] setupRenderers(final HlsSampleSource sampleSource) {
        videoTrackRenderer = module.videoRendererFor( sampleSource, handler, new MediaCodecVideoTrackRenderer.EventListener() {
            @Override
            public void onDroppedFrames(final int count, final long elapsed) {

            }

            @Override
            public void onVideoSizeChanged(final int width, final int height, final int unappliedRotationDegrees, final float pixelWidthHeightRatio) {
                // surfaceView is only set through setVideoSurface; with a bare SurfaceHolder the
                // size goes nowhere.
                if (surfaceView != null) {
                    surfaceView.setPreferredSize(width, height);
                }
            }

            @Override
            public void onDrawnToSurface(final Surface surface) {

            }

            @Override
            public void onDecoderInitializationError(final MediaCodecTrackRenderer.DecoderInitializationException e) {

            }

            @Override
            public void onCryptoError(final MediaCodec.CryptoException e) {

            }

            @Override
            public void onDecoderInitialized(final String decoderName, final long initializedTimestampMs, final long initializationDurationMs) {

            }
        } );
        final MediaCodecAudioTrackRenderer audioTrackRenderer = module.audioRendererFor( sampleSource, handler );
        // Each batch of caption cues is raised on subtitleCueSignal for its subscribers.
        final TextRenderer eia608Renderer = subtitleCueSignal::raise;
        final Eia608TrackRenderer eia608TrackRenderer = module.eia608RendererFor( sampleSource, eia608Renderer, handler.getLooper() );
        // Each key and value of a metadata map becomes its own temporalTagCrossed event, stamped
        // with the player's current position.
        final MetadataTrackRenderer.MetadataRenderer<Map<String, byte[]>> metadataRenderer = metadata -> {
            for (final Map.Entry<String, byte[]> entry : metadata.entrySet()) {
                delegator.temporalTagCrossed(player.getCurrentPosition(), entry.getKey(), entry.getValue());
            }
        };
        final MetadataTrackRenderer<Map<String, byte[]>> id3Renderer = module.metadataRendererFor(sampleSource,
                                                                                                   new Id3RawParser(),
                                                                                                   metadataRenderer,
                                                                                                   handler.getLooper());
        return new TrackRenderer[]{videoTrackRenderer, audioTrackRenderer, id3Renderer, eia608TrackRenderer};
    }

    @Override
    public void update() {
        // Runs on the control thread because it reads and writes lastPosition alongside the
        // listener and setPosition.
        controlThread.submit(() -> {
            if (currentContent.get().isPresent() && playWhenReady) {
                final long newPosition = getPosition( MILLISECONDS );
                // Advanced is sent only when the player last reported ready with play on and the
                // position has changed, so buffering, paused or unchanged states stay silent.
                if (lastPlayWhenReady && lastPlaybackState == STATE_READY && lastPosition != newPosition) {
                    final long oldPosition = lastPosition;
                    lastPosition = newPosition;
                    delegator.playheadChanged( PlayheadChangeType.Advanced, currentContent.get().get(), oldPosition, newPosition, MILLISECONDS );
                }
            }
        });
    }

    private void updateExoPlayWhenReady(final ExoPlayer player) {
        // Any call with play requested on a prepared rendition with no known duration starts a
        // refresh, including calls caused by surface or off-screen changes; compareAndSet keeps a
        // second one from being queued while one is pending.
        if (playWhenReady && preparedRendition != null &&
                !preparedRendition.getRendition().getDuration( MILLISECONDS ).isPresent() && seekingToLive.compareAndSet( false, true)) {
            controlThread.submit( () -> {
                // Checked again inside the task because the rendition may have been unloaded, and
                // preparedRendition cleared, before the task runs.
                final ExoPreparedRendition rend = preparedRendition;
                if (rend != null && seekingToLive.get()) {
                    PLog.d(TAG, "Refreshing rendition");
                    final HlsSampleSource sampleSource = rend.consume().get();
                    // The refresh restarts the live source from position zero with a fresh sample
                    // source and fresh renderers.
                    lastPosition = 0;
                    player.seekTo(lastPosition);
                    player.prepare(setupRenderers(sampleSource));
                    updateVideoSurface();
                    // Blocks until the listener clears the flag on the first change it accepts
                    // after the re-prepare.
                    seekingToLive.waitFor(false);
                }
            });
        }
        // For example, a request to play with no surface and off-screen rendering off tells the
        // player false, so it stays paused until a surface arrives.
        player.setPlayWhenReady(playWhenReady && (offScreenRender || surface != null));
    }

    private void updateVideoSurface() {
        synchronized (mutex) {
            if (videoTrackRenderer != null) {
                // With no video renderer yet there is nothing to send; the surface is applied
                // after the next prepare.
                if (surface == null) {
                    // Clearing the surface uses the blocking send, so the renderer has stopped
                    // using the old surface before this returns, for example inside
                    // surfaceDestroyed.
                    player.blockingSendMessage( videoTrackRenderer, MSG_SET_SURFACE, null );
                } else {
                    // The video track is selected off, the surface is sent, and the track is then
                    // selected back on.
                    player.setSelectedTrack(ExoBufferController.Renderer.Video.getIndex(), -1);
                    player.sendMessage( videoTrackRenderer, MSG_SET_SURFACE, surface );
                    player.setSelectedTrack(ExoBufferController.Renderer.Video.getIndex(), 0);
                }
            }
        }
    }

    @Override
    public void registerDelegate(final Delegate playheadDelegate) {
        repeater.registerDelegate(playheadDelegate);
    }

    @Override
    public void unregisterDelegate(final Delegate playheadDelegate) {
        repeater.unregisterDelegate(playheadDelegate);
    }

    @Override
    public void setVideoSurface(final VideoSurfaceView view) {
        this.surfaceView = view;
        // A null view clears both the view and the holder.
        doSetSurfaceHolder(view == null ? null : view.getHolder());
    }

    @Override
    public void setSurfaceHolder(final SurfaceHolder holder) {
        // Clearing surfaceView stops video size updates from reaching a view that is no longer
        // used.
        this.surfaceView = null;
        doSetSurfaceHolder(holder);
    }

    private void doSetSurfaceHolder(final SurfaceHolder holder) {
        synchronized (mutex) {
            PLog.d(TAG, "Updating SurfaceHolder to " + holder);
            // The callback moves from the old holder to the new one, so surface events from a
            // replaced holder are no longer seen.
            if (surfaceHolder != null) {
                surfaceHolder.removeCallback(surfaceHolderCallback);
            }
            surfaceHolder = holder;
            if (surfaceHolder != null) {
                surfaceHolder.addCallback(surfaceHolderCallback);
            }
            // The holder's surface may not exist yet; in that case surfaceCreated supplies it
            // later through the callback.
            updateSurface(surfaceHolder == null ? null : surfaceHolder.getSurface());
        }
    }

    private void updateSurface(final Surface surface) {
        // Errors from the player or renderer are reported as a fatal error to delegates and not
        // thrown back to the surface callback or setter.
        try {
            synchronized (mutex) {
                this.surface = surface;
                updateExoPlayWhenReady(player);
                updateVideoSurface();
            }
        } catch (RuntimeException e) {
            delegator.error(PlayerException.make(RENDER_ERROR, e).setLevel(FATAL));
        }
    }

    /**
     * Surface creation and destruction feed updateSurface; size changes need no action because the
     * renderer reports video size on its own.
     */
    private final SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            updateSurface(holder.getSurface());
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            updateSurface( null );
        }
    };

    @Override
    public void close() {
        PLog.i(TAG, "Cleaning up ExoPlayer and related content");
        // Must run on the control thread, because it unloads through setRendition, which can block
        // until the listener has reported the end.
        controlThread.checkCurrent();
        setRendition( Optional.empty() );
        disposer.close();
        // Unregistering stops the periodic update() calls from posting work for a closed player.
        updater.unregisterDelegate( this );
        surface = null;
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(surfaceHolderCallback);
        }
        surfaceHolder = null;
        // The player is released only after the rendition is unloaded and the surface callbacks
        // are detached.
        player.release();
        // Drops any messages still queued on the handler that was given to the renderers.
        handler.removeCallbacksAndMessages( null );
    }
}
