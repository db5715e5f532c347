/*
 * Builds and hands out the Android player's shared services and creates video players. The buffer
 * controller, bandwidth estimator, player resources, per-second updater and preload controller are
 * created on first request and cached in fields, so every player built from one context shares
 * them; the preload controller is itself built from the catalog, background executor and buffer
 * controller. prepareSession passes preloaded items to the instrumentation service.
 * PlayerBuilder.build wires a new control thread, core player and content player into a
 * VMNVideoPlayerImpl, then raises playerInitialized. A static block applies process-wide HTTP
 * settings when the class loads.
 */
package com.quadafen.android.player;

import android.app.Application;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.quadafen.android.auth.AuthBridge;
import com.quadafen.android.concurrent.LooperExecutor;
import com.quadafen.android.concurrent.SelfLooperExecutor;
import com.quadafen.android.concurrent.WeakHandler;
import com.quadafen.android.log.DefaultLogHandler;
import com.quadafen.android.player.api.PreparedContentItem;
import com.quadafen.android.player.api.VMNPlayerContext;
import com.quadafen.android.player.api.VMNVideoPlayer;
import com.quadafen.android.player.exo.ExoBufferController;
import com.quadafen.android.player.exo.ExoCorePlayer;
import com.quadafen.android.player.exo.ExoModule;
import com.quadafen.android.player.exo.ExoPreparedRendition;
import com.quadafen.android.player.instrumentation.InstrumentationSession;
import com.quadafen.android.player.model.MGID;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.android.player.rendition.BufferController;
import com.quadafen.concurrent.BasicSignal;
import com.quadafen.concurrent.Scheduler;
import com.quadafen.concurrent.SchedulerUpdater;
import com.quadafen.concurrent.SettableSignallingFuture;
import com.quadafen.concurrent.SignallingExecutor;
import com.quadafen.concurrent.SignallingExecutors;
import com.quadafen.concurrent.Updater;
import com.quadafen.functional.Optional;
import com.quadafen.log.PLog;
import com.quadafen.mgmt.Lazy;
import com.quadafen.mgmt.Owned;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.ErrorHandler;
import com.quadafen.util.Functional;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Utils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class AndroidPlayerContext extends JavaPlayerContext implements VMNPlayerContext {

    static {
        // Runs once when the class loads, so these settings apply to the whole process before any
        // instance exists. JELLY_BEAN is API 16, so the keepalive switch covers API 16 and lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            PLog.w("AndroidPlayerContext.class", "Android API 16 and below has a bug with SSL socket reuse.  " +
                    "Disabling keepalive for this platform");
            System.setProperty("http.keepAlive", "false");
        }
        // Installs a process-wide cookie store so java.net HTTP connections keep and resend
        // cookies; it replaces whatever default handler was set before.
        CookieHandler.setDefault(new CookieManager());
        PLog.setLogHandler(new DefaultLogHandler());
    }

    private final String TAG = Utils.generateTagFor(this);

    @Owned
    private final BasicSignal<VMNVideoPlayer> playerInitialized = new BasicSignal<>();

    @Owned
    protected PlayerResources playerResources;

    @Owned
    protected Updater perSecondUpdater;

    @Owned
    protected BandwidthEstimator bandwidthEstimator;

    /**
     * Built on the first get(), which also forces creation of the buffer controller; in this class
     * prepareSession is the caller.
     */
    @Owned
    public final Lazy<ContentPreloadController<ExoPreparedRendition>> contentPreloadController =
            Functional.lazy(()->{
                return new ContentPreloadController<ExoPreparedRendition>(
                        getCatalog(), getBackgroundExecutor(), getBufferController());
            });

    private final Application appContext;

    /**
     * Passed to every player this context builds; being a HashSet, a plugin equal to one already
     * registered is not added a second time.
     */
    private final Set<VMNPlayerPlugin<?>> plugins = new HashSet<>(5);

    /**
     * Called only from getExoBufferController, once per context, so overriding it changes the
     * controller that every player shares. Buffer size comes from the bufferDepth constructor
     * argument and the estimator from getBandwidthEstimator.
     */
    protected ExoBufferController provideBufferController() {
        return new ExoBufferController.Builder(Looper.getMainLooper(), getAppContext())
                .frameAccurateSeeking(true)
                .bufferSize(getBufferDepth())
                .userAgent(getUserAgent())
                .bandwidthEstimator(getBandwidthEstimator())
                .build();
    }

    private ExoBufferController bufferController;

    public AndroidPlayerContext(final Application appContext,
                                final String advertisingId,
                                final AuthBridge authBridge,
                                final int bufferDepth) {
        super(authBridge, advertisingId, bufferDepth);
        this.appContext = appContext;
    }

    /**
     * Uses no auth bridge and a buffer depth of 64.
     */
    public AndroidPlayerContext(final Application appContext,
                                final String advertisingId) {
        this(appContext, advertisingId, AuthBridge.NO_BRIDGE, 64);
    }

    @Override
    public BasicSignal<VMNVideoPlayer> playerInitialized() {
        return playerInitialized;
    }

    @Override
    public VMNContentSession.Builder buildSession(final MGID mgid,
                                final String appName,
                                final boolean isCoppaCompliant) {
        return new VMNContentSession.Builder(mgid, appName, isCoppaCompliant);
    }

    @Override
    public PreparedContentItem<ExoPreparedRendition> prepareSession(final VMNContentSession session) {
        // Handed to the instrumentation session before the content item exists, and completed
        // below once the preloaded data arrives.
        final SettableSignallingFuture<VMNContentItem> futureContentItem = new SettableSignallingFuture<>();
        final InstrumentationSession instrSession = getInstrumentationService().newSession(getUserSessionId(), futureContentItem);

        final PreparedContentItem<ExoPreparedRendition> preparedItem = contentPreloadController.get()
                .prepare(session, instrSession);

        // Runs when the prepared data is ready. If producing the content item throws, the future
        // is failed so instrumentation is abandoned and a nonfatal error is reported, but the
        // caller still receives preparedItem.
        preparedItem.getData().notify(dataSupplier-> {
            try {
                futureContentItem.set(dataSupplier.get().getContentItem());

            } catch( RuntimeException e ) {
                PLog.d(TAG, "No content item prepared; abandoning instrumentation");
                futureContentItem.setException(e);
                getErrorHandler().fail(PlayerException.make(ErrorCode.GENERAL_ERROR, e)
                        .setLevel(PlayerException.Level.NONFATAL));
            }
        });
        return preparedItem;
    }

    /**
     * The estimator is created on the first call and returned unchanged afterwards, so it keeps
     * the meter made during that first call. Quality counts finished transfers, and until three
     * have ended the estimate is a fixed default chosen by network type.
     */
    public BandwidthEstimator getBandwidthEstimator() {
        final BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        if (bandwidthEstimator == null) {
            bandwidthEstimator = new BandwidthEstimator() {

                private int count;

                @Override
                public int getBandwithEstimateQuality() {
                    return count;
                }

                @Override
                public long getCurrentBandwidthEstimate() {
                    // Example: after two recordConnectionEnded calls quality is 2, so on Wi-Fi
                    // this returns DEFAULT_WIFI_BITRATE (2000000). From the third ended transfer
                    // onward it returns the meter's own estimate.
                    if (bandwidthEstimator.getBandwithEstimateQuality() < 3) {
                        return NetworkTypeRecognizer.isNetworkTypeWifi(getAppContext()) ? DEFAULT_WIFI_BITRATE : DEFAULT_WWAN_BITRATE;
                    } else {
                        return bandwidthMeter.getBitrateEstimate();
                    }
                }

                @Override
                public void recordConnectionEstablished() {
                    bandwidthMeter.onTransferStart();
                }

                @Override
                public void recordConnectionEnded() {
                    count++;
                    bandwidthMeter.onTransferEnd();
                }

                @Override
                public void recordBytes(final int bytes) {
                    bandwidthMeter.onBytesTransferred(bytes);
                }

            };
        }
        return bandwidthEstimator;
    }

    public PlayerBuilder buildPlayer() {
        return new PlayerBuilder();
    }

    /**
     * Each null argument falls back to a default: the main looper for responses, autoplay on,
     * offscreen rendering off. Every player gets its own control thread and core player but shares
     * this context's buffer controller and plugin set.
     */
    private VMNVideoPlayerImpl createVideoPlayer(final Looper responseLooper, final Boolean autoplay, final Boolean offscreenRender) {
        final Looper looper = Utils.withDefault(responseLooper, Looper.getMainLooper());
        final Boolean shouldAutoplay = Utils.withDefault(autoplay, Boolean.TRUE);
        final Boolean shouldRenderOffscreen = Utils.withDefault(offscreenRender, Boolean.FALSE);

        final ErrorHandler errorHandler = getErrorHandler();
        final LooperExecutor controlThread = createPlayerControlThread();
        final ExoBufferController bufferController = getExoBufferController();
        final ExoCorePlayer corePlayer = exoModule().exoCorePlayer(controlThread, shouldRenderOffscreen);
        final ContentPlayer contentPlayer = new ContentPlayerImpl(corePlayer, controlThread, bufferController, this);
        final LoadingManager loadingManager = new LoadingManager();
        final VMNVideoPlayerImpl vmnPlayerController = new VMNVideoPlayerImpl(
                contentPlayer, corePlayer, controlThread,
                getInstrumentationService(), errorHandler, Optional.of(looper),
                plugins, shouldAutoplay, loadingManager);
        // Listeners of playerInitialized receive the player before the builder returns it to its
        // caller.
        playerInitialized().raise(vmnPlayerController);
        return vmnPlayerController;
    }

    public LooperExecutor createPlayerControlThread() {
        // An uncaught throwable on the control thread is reported as a fatal error that names the
        // thread.
        return new SelfLooperExecutor("controlThread", getCollectionMonitor(), (thread, throwable) -> {
            getErrorHandler().fail(
                    PlayerException.make(ErrorCode.GENERAL_ERROR, throwable)
                            .addMessage("On control thread " + thread.getName())
                            .setLevel(PlayerException.Level.FATAL));
        });
    }

    /**
     * Registers a player plugin that will be added to all succeeding player instances.  A player plugin is
     * something that can be configured for activation by an frontend that can be used for, say, analytics purposes.
     * In short, an analytics plugin runs with the player.
     * @param plugin             new plugin to register
     */
    public void registerPlugin(final VMNPlayerPlugin<?> plugin) {
        PLog.i(TAG, "Registering plugin " + plugin);
        plugins.add(plugin);
    }

    /**
     * Matches the exact runtime class only, so a subclass instance is not found by its superclass.
     * If several instances of the class are registered, the one returned depends on HashSet
     * iteration order.
     */
    public <T extends VMNPlayerPlugin<?>> Optional<T> findPlugin(final Class<T> pluginClass) {
        for( VMNPlayerPlugin plugin : plugins ) {
            if( plugin.getClass().equals(pluginClass)) return Optional.of(pluginClass.cast(plugin));
        }
        return Optional.<T>empty();
    }


    public Application getAppContext() {
        return appContext;
    }

    public Resources getResources() {
        return appContext.getResources();
    }

    @NonNull
    @Override
    public Scheduler createMainThreadScheduler() {
        // Returns a new scheduler bound to the main looper on each call.
        return new WeakHandler(Looper.getMainLooper());
    }

    @Override
    public PlayerResources getPlayerResources() {
        // Created on the first call and cached; the advertising id and package name are read at
        // that moment.
        if( playerResources == null ) {
            playerResources = new AndroidPlayerResources(getResources(), getAdvertisingId(),
                    getAppContext().getPackageName());
        }
        return playerResources;
    }

    @Override
    public Updater getPerSecondUpdater() {
        // The once-per-second updater on the main thread is created only once, but start is
        // invoked on every call.
        if( perSecondUpdater == null ) {
            perSecondUpdater = new SchedulerUpdater(createMainThreadScheduler(), 1, TimeUnit.SECONDS);
        }
        perSecondUpdater.start();
        return perSecondUpdater;
    }

    @Override
    public SignallingExecutor getMainThreadExecutor() {
        // A new executor is made on each call. Commands run immediately when already on the main
        // thread; otherwise they are posted to the main looper and run later, in order.
        return SignallingExecutors.signallingExecutor(new Executor() {
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable command) {
                if( Looper.getMainLooper().getThread() == Thread.currentThread() ) {
                    command.run();
                } else {
                    handler.post( () -> command.run() );
                }
            }
        });
    }

    @Override
    public ExoModule exoModule() {
        // Returns a new module on each call; createVideoPlayer uses it to build each core player.
        return new ExoModule(this, getAppContext());
    }

    public BufferController<ExoPreparedRendition> getBufferController() { return getExoBufferController(); }

    public ExoBufferController getExoBufferController() {
        // Created lazily through provideBufferController, then shared by the preload controller
        // and every player.
        if( bufferController == null ) {
            bufferController = provideBufferController();
        }
        return bufferController;
    }

    /**
     * Collects optional settings. Any setting left null takes createVideoPlayer's default, and
     * each build() makes a new player.
     */
    public class PlayerBuilder {
        private Boolean autoPlay;
        private Boolean offScreenRender;
        private Looper responseLooper;

        public PlayerBuilder autoPlay(Boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        public PlayerBuilder offScreenRender(Boolean offScreenRender) {
            this.offScreenRender = offScreenRender;
            return this;
        }

        public PlayerBuilder responseLooper(Looper v) {
            responseLooper = v;
            return this;
        }

        public VMNVideoPlayerImpl build() {
            return createVideoPlayer(responseLooper, autoPlay, offScreenRender);
        }
    }

}
