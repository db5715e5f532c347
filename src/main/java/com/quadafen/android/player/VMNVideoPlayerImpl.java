/*
 * Controls playback of a queue of prepared content items by running queue, play-state, seek and
 * teardown changes as tasks on a single control-thread executor. Items from enqueue wait in a
 * synchronized list, and advance removes the head and hands it to the content player. Plugins are
 * told before each change, and delegates get callbacks through a repeater that may dispatch on a
 * caller-supplied looper. The error-handler listener pauses and skips to the next item on critical
 * errors and closes the player on fatal ones. View work, such as the loading spinner and the error
 * slate, is posted to the main looper.
 */
package com.quadafen.android.player;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ProgressBar;

import com.quadafen.android.R;
import com.quadafen.android.concurrent.LooperExecutor;
import com.quadafen.android.concurrent.LooperExecutorWrapper;
import com.quadafen.android.concurrent.WeakHandler;
import com.quadafen.android.player.api.PreparedContentItem;
import com.quadafen.android.player.api.VMNPlayerDelegate;
import com.quadafen.android.player.api.VMNVideoPlayer;
import com.quadafen.android.player.instrumentation.InstrumentationService;
import com.quadafen.android.player.instrumentation.InstrumentationSession;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.android.player.view.VideoSurfaceView;
import com.quadafen.concurrent.SignallingReference;
import com.quadafen.functional.Consumer;
import com.quadafen.functional.Optional;
import com.quadafen.log.PLog;
import com.quadafen.mgmt.DelegateManager;
import com.quadafen.mgmt.Owned;
import com.quadafen.mgmt.RegisteringRepeater;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.ErrorHandler;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class VMNVideoPlayerImpl implements VMNVideoPlayer {
    private final String TAG = Utils.generateTagFor(this);
    private final boolean autoplay;
    /**
     * Tokens that tag entries in the loading manager; enqueue pushes TOKEN_ENQUEUE with BUSY and
     * clear pops the same token.
     */
    static final String TOKEN_ENQUEUE = "enqueueLoadingToken";
    static final String TOKEN_CLIP_STARTED = "clipStartedToken";
    static final String TOKEN_STALLED = "stalledToken";
    public static final InstrumentationSession.MilestoneType PlayerPlayedFirstFrameOfVideo = new InstrumentationSession.MilestoneType("PlayerPlayedFirstFrameOfVideo");
    public static final InstrumentationSession.MilestoneType PlayerReceivedPlayRequest = new InstrumentationSession.MilestoneType("PlayerReceivedPlayRequest");
    @Owned
    @NonNull
    private final LooperExecutor controlThread;
    @Owned
    @NonNull
    private final ContentPlayer contentPlayer;
    @Owned
    @NonNull
    private final CorePlayer<?> corePlayer;
    @Owned
    @NonNull
    private final LoadingManager loadingManager;
    @Owned
    @NonNull
    final PlayerPluginManager pluginManager;
    @Owned
    @NonNull
    final RegisteringRepeater<VMNPlayerDelegate> delegator;
    @Owned
    @NonNull
    private final DelegateManager delegateManager = new DelegateManager();
    @NonNull
    private final ErrorHandler errorHandler;
    @Owned
    @NonNull
    private volatile Optional<ErrorSlatePresenter> slatePresenter = Optional.empty();
    /**
     * Read by enqueue: when true, a newly queued item starts at once instead of waiting for the
     * current one.
     */
    boolean currentContentItemEnded;

    /**
     * Synchronized because getQueuedItems copies it on the caller's thread while control-thread
     * tasks add and remove entries.
     */
    private final List<PreparedContentItem<?>> queue = Collections.synchronizedList(new LinkedList<>());
    @NonNull
    private Optional<View> view = Optional.empty();
    /**
     * Posts to the main looper, where view, spinner and setView work runs.
     */
    private final WeakHandler handler = new WeakHandler(Looper.getMainLooper());
    /**
     * Cached spinner view; when no view is bound, the previous lookup is kept rather than cleared.
     */
    private ProgressBar loaderView;
    /**
     * Holds the most recent critical error, set by the error listener before it advances.
     */
    public final SignallingReference<PlayerException> exceptionReference = new SignallingReference<>(null);
    /**
     * Loading-state changes may arrive on any thread, so the visibility change is posted to the
     * main looper: BUSY shows the spinner and any other state hides it.
     */
    final Consumer<LoadingManager.State> spinnerListener = new Consumer<LoadingManager.State>() {
        @Override
        public void accept(final LoadingManager.State value) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Looks the spinner up again on each change so it follows the currently bound
                    // view.
                    VMNVideoPlayerImpl.this.loaderView = view.isPresent() ? view.get().findViewById(R.id.loading_panel) : loaderView;
                    if (loaderView != null) {
                        loaderView.setVisibility(
                                value == LoadingManager.State.BUSY
                                        ? View.VISIBLE
                                        : View.GONE);
                    }
                }
            });
        }
    };

    public VMNVideoPlayerImpl(
            @Owned
            @NonNull ContentPlayer contentPlayer,
            @Owned
            @NonNull CorePlayer<?> corePlayer,
            @Owned
            @NonNull LooperExecutor controlThread,
            @NonNull InstrumentationService instrumentationService,
            @NonNull ErrorHandler errorHandler,
            @NonNull Optional<Looper> callbackLooper,
            @NonNull Set<VMNPlayerPlugin<?>> plugins,
            boolean autoplay,
            @NonNull LoadingManager loadingManager) {
        PLog.i(TAG, "Initializing player controller");
        this.contentPlayer = Utils.requireArgument("contentPlayer", contentPlayer);
        this.corePlayer = Utils.requireArgument("corePlayer", corePlayer);
        this.controlThread = Utils.requireArgument("controlThread", controlThread);
        this.errorHandler = Utils.requireArgument("errorHandler", errorHandler);
        this.autoplay = autoplay;
        this.loadingManager = loadingManager;
        // Subscribes the spinner to loading-state changes from here on.
        loadingManager.currentLoaderState.notify(spinnerListener);

        Utils.requireArgument("callbackLooper", callbackLooper);
        // Delegate callbacks go through this repeater; an empty callbackLooper gives it a null
        // executor argument.
        delegator = new RegisteringRepeater<>(
                VMNPlayerDelegate.class,
                callbackLooper.transform(looper -> new LooperExecutorWrapper(looper)).orElse(null));
        // Plugins get the same delegate object the controller calls, so their reports reach the
        // registered delegates.
        pluginManager = new PlayerPluginManager(this, controlThread, plugins, delegator.get(), errorHandler);
        // Each registration is kept by the delegate manager so that close can drop them all
        // together.
        delegateManager.register(
                contentPlayer,
                new StaticContentPlayerAdaptor(this, instrumentationService, loadingManager, contentPlayer));
        delegateManager.register(corePlayer, new CorePlayer.DelegateBase() {
            @Override
            public void temporalTagCrossed(long timeStamp, String tag, byte[] data) {
                // Reports the tag at the content player's position; the core player's timeStamp
                // argument is not used.
                delegator.get().didSeeTemporalTag(contentPlayer.getPosition(), tag, data);
            }

            @Override
            public void error(PlayerException exception) {
                // Core player errors go into the shared error handler so the listener below
                // applies one policy to them.
                errorHandler.fail(exception);
            }
        });
        // On a CRITICAL error, pause, record the exception and skip ahead; then every error
        // reaches the delegates, and a FATAL one also closes the player. The pause task is queued
        // before advance's task, so with autoplay and a non-empty queue the next item turns
        // playback back on.
        delegateManager.register(errorHandler, exception -> {
            if (exception.getLevel() == PlayerException.Level.CRITICAL) {
                setPlayWhenReady(false);
                exceptionReference.set(exception);
                advance();
            }
            delegator.get().didEncounterError(exception);
            if (exception.getLevel() == PlayerException.Level.FATAL) {
                close();
            }
        });
    }

    @Override
    public void enqueue(final PreparedContentItem<?> preparedItem) {
        // The check runs on the control thread, so it sees the content state left by earlier
        // submitted tasks.
        controlThread.submit(() -> {
            PLog.i(TAG, "Enqueuing " + Utils.requireArgument("preparedItem", preparedItem));
            queue.add(preparedItem);
            // Starts playback only when nothing is loaded or the current item has ended; otherwise
            // the item waits for a later advance. The BUSY entry shows the spinner until it is
            // popped.
            if (!contentPlayer.getContent().isPresent() || currentContentItemEnded) {
                loadingManager.push(LoadingManager.State.BUSY, TOKEN_ENQUEUE);
                advance();
            }
        });
    }

    @Override
    public Optional<VMNContentItem> getCurrentContentItem() {
        return contentPlayer.getContent();
    }

    @Override
    public List<PreparedContentItem<?>> getQueuedItems() {
        // Returns a copy, so later queue changes do not show through and callers cannot modify the
        // queue.
        return Collections.unmodifiableList(new ArrayList<>(queue));
    }

    /**
     * Empty when nothing is loaded; otherwise plugins may add to the builder before the session,
     * with the current position, is built.
     */
    @Override
    public Optional<VMNContentSession> getPlaybackState() {
        final Optional<VMNContentItem> content = contentPlayer.getContent();
        final Optional<VMNContentSession> result;
        if (content.isPresent()) {
            final VMNContentItem contentItem = content.get();
            VMNContentSession.Builder builder = new VMNContentSession.Builder(contentItem).position(getPosition());
            pluginManager.beforeSavedSession(contentItem, builder);
            result = Optional.of(builder.build());
        } else {
            result = Optional.empty();
        }
        return result;
    }

    public boolean willAutoplay() {
        return autoplay;
    }

    @Override
    public void advance() {
        // Plugins are told about the interruption right away, before the queued work runs.
        pluginManager.interrupted();
        // With an empty queue, this task does nothing, leaving only the plugin notice above.
        controlThread.submit(() -> {
            try {
                if (!queue.isEmpty()) {
                    if (autoplay) {
                        setPlayWhenReady(true);
                    }
                    // remove(0) takes the oldest enqueued item, so items play in the order they
                    // were enqueued.
                    PreparedContentItem<?> preparedContentItem = queue.remove(0);
                    // Plugins see the new session before the content player is given the item.
                    pluginManager.beforeSessionStart(preparedContentItem.getSession());
                    PLog.i(TAG, String.format("Advancing to next queued item (%s)", preparedContentItem));
                    // A slate from an earlier error would otherwise stay over the new item.
                    if (slatePresenter.isPresent()) {
                        slatePresenter.get().hideErrorSlate();
                    }
                    this.contentPlayer.setContent(Optional.of(preparedContentItem));
                }
            } catch (RuntimeException e) {
                // Runtime failures are reported through the error handler instead of escaping the
                // executor task.
                errorHandler.fail(PlayerException.make(ErrorCode.GENERAL_ERROR, e));
            }
        });
    }

    @Override
    public void clear() {
        // Plugins are told about the interruption right away, before the queued work runs.
        pluginManager.interrupted();
        controlThread.submit(() -> {
            PLog.i(TAG, "Stopping playback and clearing pending sessions");
            // Drops pending items before unloading the current one; popping TOKEN_ENQUEUE removes
            // the busy entry that enqueue may have pushed.
            queue.clear();
            if (slatePresenter.isPresent()) {
                slatePresenter.get().hideErrorSlate();
            }
            contentPlayer.setContent(Optional.empty());
            loadingManager.pop(TOKEN_ENQUEUE);
        });
    }

    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {
        controlThread.submit(() -> {
            // Unchanged values are skipped, so plugins are told only about real transitions.
            if (contentPlayer.willPlayWhenReady() != playWhenReady) {
                PLog.d(TAG, "Updating playWhenReady to " + playWhenReady);
                pluginManager.beforePlayWhenReady(playWhenReady);
                contentPlayer.setPlayWhenReady(playWhenReady);
            }
        });
    }

    @Override
    public boolean willPlayWhenReady() {
        return contentPlayer.willPlayWhenReady();
    }

    @Override
    public void setPosition(final PlayheadPosition position) {
        controlThread.submit(() -> {
            // Equal positions are ignored; a failing seek is reported as a CRITICAL playback
            // error, which the error listener turns into a pause and advance.
            if (!contentPlayer.getPosition().equals(position)) {
                PLog.d(TAG, "Updating position to " + position);
                pluginManager.beforeSeek(position);
                try {
                    contentPlayer.setPosition(position);
                } catch (RuntimeException e) {
                    errorHandler.fail(PlayerException.make(CorePlayer.PLAYBACK_ERROR, e).setLevel(PlayerException.Level.CRITICAL));
                }
            }
        });
    }

    @Override
    public PlayheadPosition getPosition() {
        return contentPlayer.getPosition();
    }

    public Optional<VMNPlayerPlugin.PlayerPluginBinding<?>> bindingFor(VMNPlayerPlugin<?> plugin) {
        return pluginManager.getInstance(plugin);
    }

    public void setView(@NonNull final Optional<View> view) {
        // Runs on the main looper because it touches views; each bound view gets a new slate
        // presenter, and unbinding drops it.
        handler.post(() -> {
            PLog.i(TAG, "Controller bound to view " + view);
            this.view = view;
            if (view.isPresent()) {
                slatePresenter = Optional.of(new ErrorSlatePresenter(view.get(), this, handler));
            } else {
                slatePresenter = Optional.empty();
            }
            // With no view bound, null is passed as the video surface.
            corePlayer.setVideoSurface(view.transform(v -> (VideoSurfaceView) v.findViewById(R.id.video_player)).orElse(null));
            pluginManager.setView(view);
        });
    }

    @NonNull
    public Optional<View> getView() {
        return view;
    }

    @NonNull
    public ContentPlayer getContentPlayer() {
        return contentPlayer;
    }

    @NonNull
    public CorePlayer<?> getCorePlayer() {
        return corePlayer;
    }

    @NonNull
    public LoadingManager getLoadingManager() {
        return loadingManager;
    }

    @Override
    public void registerDelegate(final VMNPlayerDelegate delegate) {
        delegator.registerDelegate(delegate);
    }

    @Override
    public void unregisterDelegate(final VMNPlayerDelegate delegate) {
        delegator.unregisterDelegate(delegate);
    }

    @Override
    public void close() {
        // Plugins are told about the interruption right away, before the queued work runs.
        pluginManager.interrupted();
        // Teardown order: core player, content player, plugins, delegate repeater, registrations,
        // and finally the control thread itself.
        controlThread.submit(() -> {
            PLog.i(TAG, "Player controller disposed");
            corePlayer.close();
            contentPlayer.close();
            pluginManager.close();
            delegator.close();
            delegateManager.close();
            controlThread.close();
        });
    }
}
