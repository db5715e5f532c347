package com.quadafen.android.player;

import android.support.annotation.NonNull;

import com.quadafen.android.auth.AuthBridge;
import com.quadafen.android.player.content.MediaGenService;
import com.quadafen.android.player.content.MediaRssService;
import com.quadafen.android.player.content.PlayerConfigServiceImpl;
import com.quadafen.android.player.content.VMNCatalog;
import com.quadafen.android.player.exo.ExoModule;
import com.quadafen.android.player.instrumentation.InstrumentationService;
import com.quadafen.concurrent.Scheduler;
import com.quadafen.concurrent.SignallingExecutor;
import com.quadafen.concurrent.SignallingExecutors;
import com.quadafen.concurrent.Updater;
import com.quadafen.functional.Supplier;
import com.quadafen.mgmt.CollectionMonitor;
import com.quadafen.mgmt.Lazy;
import com.quadafen.mgmt.Owned;
import com.quadafen.mgmt.ReflectiveCloser;
import com.quadafen.mgmt.RetryThrottler;
import com.quadafen.mgmt.SafeCloseable;
import com.quadafen.mgmt.Singleton;
import com.quadafen.net.HttpService;
import com.quadafen.net.UrlConnectionRequestHandler;
import com.quadafen.player.content.PlayerConfigService;
import com.quadafen.util.BaseErrorHandler;
import com.quadafen.util.ErrorHandler;
import com.quadafen.util.Functional;
import com.quadafen.util.JavaTimeSource;
import com.quadafen.util.Time;
import com.quadafen.util.Utils;

import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Provides access to core Java services needed to operate a player successfully.
 */
public abstract class JavaPlayerContext implements SafeCloseable {

    private final ReflectiveCloser disposer = new ReflectiveCloser(this);
    @Owned
    private final Lazy<SignallingExecutor> executor = Functional.lazy(() -> SignallingExecutors.signallingExecutor(Executors.newCachedThreadPool()));
    @Owned
    private final Lazy<CollectionMonitor> collectionMonitor = Functional.lazy(CollectionMonitor::new);
    private final String advertisingId;
    /**
     * Random per context instance, generated when the context is constructed.
     */
    private UUID userSessionId = UUID.randomUUID();
    private final int playerBufferDepth;
    @Owned
    private final Singleton<AuthBridge> authBridge;
    @Owned
    private final JavaTimeSource timeSource = Time.javaTimeSource();
    @Owned
    @NonNull
    private final InstrumentationService instrumentationService = new InstrumentationService(timeSource);
    @Owned
    private HttpService.RequestHandler httpRequestHandler;
    @Owned
    protected RetryThrottler retryThrottler;
    @Owned
    protected ErrorHandler errorHandler;
    @Owned
    protected HttpService httpService;
    @Owned
    protected MediaRssService mediaRssService;
    @Owned
    protected MediaGenService mediaGenService;
    @Owned
    protected PlayerConfigService playerConfigService;
    @Owned
    protected VMNCatalog catalog;

    protected JavaPlayerContext(final AuthBridge authBridge, final String advertisingId,
                                final int playerBufferDepth) {
        this.advertisingId = advertisingId;
        this.playerBufferDepth = playerBufferDepth;
        this.authBridge = Functional.singleton(Utils.requireArgument("authBridge", authBridge));
    }

    /**
     * The android module for ExoPlayer.
     */
    public abstract ExoModule exoModule();

    /**
     * An updater the runs on the main thread.
     */
    public abstract Updater getPerSecondUpdater();

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        disposer.close();
    }

    /**
     * Get the auth bridge, which allows us to access authorization data from the app.
     *
     * @return The {@link AuthBridge} used by this app.
     */
    public AuthBridge getAuthBridge() {
        return authBridge.get();
    }

    /**
     * Get an executor which can be used for background tasks such as network fetching.
     *
     * @return An {@link SignallingExecutor} which can be used to perform background work.
     */
    public SignallingExecutor getBackgroundExecutor() {
        return executor.get();
    }

    /**
     * An executor based on the main thread.
     */
    public abstract SignallingExecutor getMainThreadExecutor();

    /**
     * A scheduler to queue up tasks on the main thread.
     */
    public abstract Scheduler createMainThreadScheduler();

    /**
     * A collection monitor to use for monitoring changes to a collection.
     */
    public CollectionMonitor getCollectionMonitor() {
        return collectionMonitor.get();
    }

    /**
     * An {@link com.quadafen.net.HttpService.RequestHandler} that we use when performing http requests.
     */
    public HttpService.RequestHandler getHttpRequestHandler() {
        if (httpRequestHandler == null) {
            // Built once and cached. It captures getRetryThrottler() at creation, so every request
            // goes through that one throttler, keyed by request URI. Assigning retryThrottler
            // later does not affect this handler.
            httpRequestHandler = new HttpService.RequestHandler() {
                private final RetryThrottler retryThrottler = getRetryThrottler();
                private final HttpService.RequestHandler delegate = new UrlConnectionRequestHandler();

                @Override
                public HttpService.Response handleRequest(final HttpService.Request request) {
                    return retryThrottler.throttle(request.uri, () -> delegate.handleRequest(request));
                }
            };
        }

        return httpRequestHandler;
    }

    /**
     * An {@link RetryThrottler}, which throttles http requests.
     */
    public RetryThrottler getRetryThrottler() {
        // The lazily created fields are protected and null-checked. A subclass may assign its own
        // instance before the first getter call, and that instance is used instead of the default.
        if (retryThrottler == null) {
            retryThrottler = new RetryThrottler(2, TimeUnit.SECONDS);
        }

        return retryThrottler;
    }

    /**
     * An {@link com.quadafen.util.ErrorHandler} which handles how the player will handle errors which occur.
     */
    public ErrorHandler getErrorHandler() {
        if (errorHandler == null) {
            errorHandler = new BaseErrorHandler();
        }

        return errorHandler;
    }

    /**
     * A {@link HttpService} implementation which we use to perform http requests.
     */
    public HttpService getHttpService() {
        if (httpService == null) {
            httpService = new HttpService(getHttpRequestHandler());
        }

        return httpService;
    }

    /**
     * A service which we use to retrieve MRSS feeds.
     */
    public MediaRssService getMediaRssService() {
        if (mediaRssService == null) {
            // getPlayerResources is abstract, so a subclass must be able to supply it by the first
            // time a feed service is requested.
            mediaRssService = new MediaRssService(getHttpService(),
                                                  getPlayerResources(),
                                                  getErrorHandler());
        }

        return mediaRssService;
    }

    /**
     * A service which we use to retrieve MediaGen feeds.
     */
    public MediaGenService getMediaGenService() {
        if (mediaGenService == null) {
            mediaGenService = new MediaGenService(getHttpService(),
                                                  getPlayerResources(),
                                                  getErrorHandler());
        }

        return mediaGenService;
    }

    /**
     * A {@link PlayerConfigService} implementation which we use retrieve player configuration urls.
     */
    public PlayerConfigService getPlayerConfigService() {
        if (playerConfigService == null) {
            playerConfigService = new PlayerConfigServiceImpl(getHttpService(),
                                                              getPlayerResources(),
                                                              getBackgroundExecutor());
        }

        return playerConfigService;
    }

    /**
     * A {@link VMNCatalog} implementation which we use to retrieve media feeds.
     */
    public VMNCatalog getCatalog() {
        if (catalog == null) {
            // Each dependency is taken through its getter. The first getCatalog call therefore
            // builds, in order, the config service with the HTTP stack and background executor,
            // then the MRSS and MediaGen services.
            catalog = new VMNCatalog(getAuthBridge(),
                                     getPlayerConfigService(),
                                     getMediaRssService(),
                                     getMediaGenService(),
                                     getBackgroundExecutor());
        }

        return catalog;
    }

    /**
     * A resolver which allows access player resource ids.
     */
    public abstract PlayerResources getPlayerResources();

    /**
     * A Google advertising id. A null value can be passed in.
     */
    public String getAdvertisingId() {
        // Returned exactly as given to the constructor, with no null check.
        return advertisingId;
    }

    /**
     * The user agent taken from the "http.agent" system property.
     */
    public String getUserAgent() {
        // Read on every call; null when the property is not set.
        return System.getProperty("http.agent");
    }

    /**
     * Override this to set the player's buffer depth.
     */
    public int getBufferDepth() {
        return playerBufferDepth;
    }

    /**
     * Override this to set the preload controller.
     */
    public PreloadController providePreloadController(long duration, TimeUnit durationUnit, Runnable preloadDelegate) {
        // A new controller is created on every call; nothing is cached here.
        return new PreloadController(duration, durationUnit, preloadDelegate);
    }

    /**
     * Returns a supplier which provides calendar instances based on the current time
     */
    public Supplier<Calendar> timeSupplier() {
        // Each get yields a new Calendar for the current time in the default zone and locale.
        return Calendar::getInstance;
    }

    /**
     * Returns an UUID that identifies this user session. A new UUID should be assigned for every
     * unique real-world user session, typically once per application run.
     */
    public UUID getUserSessionId() {
        return userSessionId;
    }

    /**
     * Returns the InstrumentationService implementation.
     */
    @NonNull
    public InstrumentationService getInstrumentationService() {
        return instrumentationService;
    }
}
