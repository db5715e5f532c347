// Stand-in for ExoPlayer v1's player engine, written from this project's calls (see ExoPlayer). It is a clock and a
// state machine: prepare() goes PREPARING, prepares the renderers' sources off the caller's thread, then READY; the
// position runs in real time (SystemClock.uptimeMillis, the clock of Handler) only while READY and playWhenReady;
// reaching the duration goes ENDED; stop() and release() go IDLE. Nothing is decoded or rendered.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ExoPlayerImpl implements ExoPlayer {

    private static final long UNKNOWN_TIME = -1;
    private static final long PREPARE_POLL_MS = 10;

    private final Handler eventHandler;
    private final ExecutorService playbackThread = Executors.newSingleThreadExecutor(r -> {
        final Thread thread = new Thread(r, "ExoPlayerImpl:Playback");
        thread.setDaemon(true);
        return thread;
    });
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final int[] selectedTracks;
    private final Runnable endCheck = this::checkEnded;

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    /** Counts prepare/stop/release calls; a preparation that an older call started is dropped. */
    private int generation;
    private long durationMs = UNKNOWN_TIME;
    /** The position at clockBaseMs. */
    private long positionMs;
    private long clockBaseMs;

    ExoPlayerImpl(int rendererCount) {
        final Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        selectedTracks = new int[rendererCount];
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void prepare(TrackRenderer... renderers) {
        eventHandler.removeCallbacks(endCheck);
        final List<SampleSource> sources = new ArrayList<>();
        for (final TrackRenderer renderer : renderers) {
            if (renderer != null && !sources.contains(renderer.getSource())) {
                sources.add(renderer.getSource());
            }
        }
        durationMs = UNKNOWN_TIME;
        final int preparation = ++generation;
        final long positionUs = positionMs * 1000;
        setState(STATE_PREPARING);
        playbackThread.execute(() -> prepareSources(preparation, sources, positionUs));
    }

    private void prepareSources(int preparation, List<SampleSource> toPrepare, long positionUs) {
        long durationUs = 0;
        try {
            for (final SampleSource source : toPrepare) {
                while (!source.prepare(positionUs)) {
                    source.maybeThrowError();
                    synchronized (this) {
                        if (preparation != generation) {
                            return;
                        }
                    }
                    Thread.sleep(PREPARE_POLL_MS);
                }
                final long sourceDurationUs = source.getDurationUs();
                durationUs = durationUs == UNKNOWN_TIME || sourceDurationUs == UNKNOWN_TIME
                        ? UNKNOWN_TIME : Math.max(durationUs, sourceDurationUs);
            }
        } catch (IOException e) {
            synchronized (this) {
                if (preparation == generation) {
                    ++generation;
                    // the state drops first, so whoever hears of the error finds the player idle
                    setState(STATE_IDLE);
                    final ExoPlaybackException error = new ExoPlaybackException(e);
                    eventHandler.post(() -> {
                        for (final Listener listener : listeners) {
                            listener.onPlayerError(error);
                        }
                    });
                }
            }
            return;
        } catch (InterruptedException e) {
            return;
        }
        synchronized (this) {
            if (preparation == generation) {
                durationMs = durationUs == UNKNOWN_TIME ? UNKNOWN_TIME : durationUs / 1000;
                positionMs = clamp(positionMs);
                clockBaseMs = SystemClock.uptimeMillis();
                // Goes straight to READY: this stub never reports STATE_BUFFERING, which ExoPlayer
                // v1 enters while its renderers wait for data.
                setState(STATE_READY);
                scheduleEndCheck();
            }
        }
    }

    @Override
    public synchronized void setSelectedTrack(int rendererIndex, int trackIndex) {
        // The choice is only stored here; ExoPlayer v1 hands it to its playback thread, which
        // switches that renderer to the track.
        selectedTracks[rendererIndex] = trackIndex;
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = currentPosition();
            clockBaseMs = SystemClock.uptimeMillis();
            this.playWhenReady = playWhenReady;
            report();
            eventHandler.post(() -> {
                for (final Listener listener : listeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            });
            scheduleEndCheck();
        }
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        this.positionMs = clamp(positionMs);
        clockBaseMs = SystemClock.uptimeMillis();
        if (state == STATE_ENDED && this.positionMs < durationMs) {
            setState(STATE_READY);
        }
        scheduleEndCheck();
    }

    @Override
    public synchronized void stop() {
        positionMs = currentPosition();
        durationMs = UNKNOWN_TIME;
        ++generation;
        eventHandler.removeCallbacks(endCheck);
        setState(STATE_IDLE);
    }

    @Override
    public synchronized void release() {
        stop();
        playbackThread.shutdownNow();
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // Runs on the calling thread before returning, unlike ExoPlayer v1, which queues the
        // message for its playback thread and returns at once.
        deliver(target, messageType, message);
    }

    /** Delivered at once on the calling thread, like {@link #sendMessage}: nothing here is worth waiting for. */
    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        deliver(target, messageType, message);
    }

    private void deliver(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            eventHandler.post(() -> {
                for (final Listener listener : listeners) {
                    listener.onPlayerError(e);
                }
            });
        }
    }

    @Override
    public synchronized int getPlaybackState() {
        return state;
    }

    @Override
    public synchronized long getDuration() {
        return durationMs;
    }

    @Override
    public synchronized long getCurrentPosition() {
        return currentPosition();
    }

    /** Everything is there once prepared: this engine loads no chunks it could wait for. */
    @Override
    public synchronized long getBufferedPosition() {
        return isPrepared() && durationMs != UNKNOWN_TIME ? durationMs : currentPosition();
    }

    @Override
    public synchronized int getBufferedPercentage() {
        // 100 as soon as prepared; ExoPlayer v1 derives it as buffered position times 100 over
        // duration, and gives 0 when either is unknown.
        return isPrepared() ? 100 : 0;
    }

    private boolean isPrepared() {
        return state >= STATE_BUFFERING;
    }

    private long currentPosition() {
        if (state == STATE_READY && playWhenReady) {
            return clamp(positionMs + SystemClock.uptimeMillis() - clockBaseMs);
        }
        return positionMs;
    }

    private long clamp(long position) {
        return Math.max(0, durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs));
    }

    private void scheduleEndCheck() {
        eventHandler.removeCallbacks(endCheck);
        if (state == STATE_READY && playWhenReady && durationMs != UNKNOWN_TIME) {
            eventHandler.postDelayed(endCheck, durationMs - currentPosition());
        }
    }

    private synchronized void checkEnded() {
        if (state == STATE_READY && playWhenReady && durationMs != UNKNOWN_TIME) {
            if (currentPosition() >= durationMs) {
                positionMs = durationMs;
                setState(STATE_ENDED);
            } else {
                scheduleEndCheck();
            }
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            report();
        }
    }

    /** Tells the listeners, on the event Looper, the state as it is now. */
    private void report() {
        final boolean reportedPlayWhenReady = playWhenReady;
        final int reportedState = state;
        eventHandler.post(() -> {
            for (final Listener listener : listeners) {
                listener.onPlayerStateChanged(reportedPlayWhenReady, reportedState);
            }
        });
    }
}
