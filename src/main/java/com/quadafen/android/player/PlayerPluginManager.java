/*
 * Builds one binding per plugin factory for a single player, and passes player lifecycle events
 * and messages between plugins to those bindings. The constructor orders the factories with
 * resolveDependencies and calls playerCreated on each in that order. It stores each returned
 * binding in a map keyed by its factory. The event methods, setView, interrupted and sendMessage
 * all loop over that map. Each loop wraps every binding call so that a RuntimeException goes to a
 * handler, which reports it as a nonfatal PLUGIN_ERROR. Delivery order among bindings is the
 * HashMap's iteration order, not the dependency order.
 */
package com.quadafen.android.player;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.quadafen.android.R;
import com.quadafen.android.concurrent.LooperExecutor;
import com.quadafen.android.player.VMNPlayerPlugin.PlayerPluginBinding;
import com.quadafen.android.player.api.PreparedContentItem;
import com.quadafen.android.player.api.VMNPlayerDelegate;
import com.quadafen.android.player.api.VMNVideoPlayer;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.functional.Consumer;
import com.quadafen.functional.Optional;
import com.quadafen.log.PLog;
import com.quadafen.mgmt.Owned;
import com.quadafen.mgmt.ReflectiveCloser;
import com.quadafen.mgmt.SafeCloseable;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.ErrorHandler;
import com.quadafen.util.Generics;
import com.quadafen.util.PlayerException;
import com.quadafen.util.PlayerException.Level;
import com.quadafen.util.Strings;
import com.quadafen.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.quadafen.util.Generics.withHandler;

/**
 * Coordinates the creation/cleanup of plugins, as well as message passing between them.
 */
public class PlayerPluginManager implements SafeCloseable {

    /**
     * Shared by every nonfatal report made here and by the fatal dependency error thrown from
     * resolveDependencies.
     */
    public static final ErrorCode PLUGIN_ERROR = new ErrorCode(
            "PLUGIN_ERROR", "Failed to initialize plugin",
            R.string.plugin_error);

    @NonNull private final String TAG = Utils.generateTagFor(this);

    /**
     * close() hands all cleanup to this closer, which is built around this manager.
     */
    @Owned @NonNull private final ReflectiveCloser disposer = new ReflectiveCloser(this);

    @NonNull final VMNVideoPlayerImpl player;
    @NonNull private final LooperExecutor  playerControlThread;
    @NonNull private final ErrorHandler errorHandler;
    /**
     * Starts empty, so the first setView with a present view always reaches the plugins.
     */
    @NonNull private Optional<View> playerView = Optional.empty();

    /**
     * Holds only factories whose playerCreated returned without throwing; a factory that failed
     * has no entry.
     */
    @Owned private final Map<VMNPlayerPlugin<?>, VMNPlayerPlugin.PlayerPluginBinding<?>> instances;

    public PlayerPluginManager(
            @NonNull VMNVideoPlayerImpl player,
            @NonNull LooperExecutor playerControlThread,
            @NonNull Set<VMNPlayerPlugin<?>> pluginsIn,
            @NonNull VMNPlayerDelegate delegateRepeater,
            @NonNull ErrorHandler errorHandler) {
        final String TAG = Utils.generateTagFor(this);
        PLog.i(TAG, "Initializing plugins for " + player);
        this.player = player;
        this.playerControlThread = playerControlThread;
        this.errorHandler = errorHandler;

        this.instances = new HashMap<>(pluginsIn.size());
        // A dependency cycle or an unmet dependency throws a fatal PlayerException here, so the
        // constructor fails before any plugin is created.
        final List<VMNPlayerPlugin<?>> plugins = resolveDependencies(pluginsIn);

        Generics.forEach(plugins, withHandler(
                (VMNPlayerPlugin<?> instanceFactory) -> {
                    PLog.i(TAG, "Initializing plugin " + instanceFactory);

                    final VMNPlayerPlugin.PlayerPluginBinding<?> playerPluginBinding =
                            instanceFactory.playerCreated(player, delegateRepeater, this);
                    // Keys come from a Set, so each factory is stored once and no binding is
                    // overwritten.
                    instances.put(instanceFactory, playerPluginBinding);
                }, this::onInitFailure
        ));
    }

    /**
     * Called by the handler with the factory that threw; getInstance returns empty for that
     * factory afterwards.
     */
    void onInitFailure(VMNPlayerPlugin<?> factory, RuntimeException ex) {
        reportNonfatal(ex, "Failed to initialize plugin " + factory);
    }

    @NonNull
    public Optional<VMNPlayerPlugin.PlayerPluginBinding<?>> getInstance(@Nullable VMNPlayerPlugin<?> factory) {
        // Empty for null, for unknown factories and for factories whose initialization failed.
        return Optional.ofNullable(instances.get(factory));
    }

    public void sendMessage(@NonNull VMNPlayerPlugin.PlayerPluginBinding<?> sender, @NonNull String message) {
        // Receivers get a null value.
        sendMessage(sender, message, null);
    }

    public void sendMessage(@NonNull VMNPlayerPlugin.PlayerPluginBinding<?> sender, @NonNull String message, @Nullable Object value) {
        PLog.d(TAG, "Sending message " + message + " from " + sender + " with argument " + value);
        Generics.forEach(instances, withHandler(
                (factory, receiver) -> {
                    // Compared by reference, so the sending binding does not get its own message.
                    // A sender that is not in the map is skipped by no receiver, so every binding
                    // gets the message.
                    if (receiver != sender) {
                        receiver.messageReceived(message, value);
                    }
                },
                (VMNPlayerPlugin<?> factory, VMNPlayerPlugin.PlayerPluginBinding<?> instance, RuntimeException ex)
                        -> reportNonfatal(ex, "Failed to deliver message " + message)
        ));
    }

    public void executeOnPlayerThread(@NonNull Consumer<VMNVideoPlayer> action) {
        // The action runs through the control thread's executor rather than directly on the
        // caller's thread, and the player is passed to it there.
        playerControlThread.submit(() -> action.accept(player));
    }

    void reportNonfatal(RuntimeException ex, String message) {
        errorHandler.fail(PlayerException.make(PLUGIN_ERROR, ex)
                .setLevel(Level.NONFATAL)
                .addMessage(message));
    }

    void reportCallError(RuntimeException ex, Object target, String method, Object... params) {
        // For example, a beforeSeek failure with position p produces "Error calling
        // <binding>.beforeSeek([<p>])"; Arrays.toString adds the brackets.
        reportNonfatal(ex, "Error calling " + target + "." + method + "(" + Arrays.toString(params) + ")");
    }

    public void setView(@NonNull Optional<View> view) {
        // Plugins are told only when the new view differs from the stored one by equals, so
        // repeated calls with the same view notify no one.
        if (!view.equals(playerView)) {
            playerView = view;
            Generics.forEach(instances, withHandler(
                    (p, i) -> i.setView(view),
                    (p, i, ex) -> reportCallError(ex, i, "setView", view)));
        }
    }

    public void interrupted() {
        Generics.forEach(instances, withHandler(
                (p, i) -> i.interrupted(),
                this::onInterruptedFailure));
    }

    private void onInterruptedFailure(VMNPlayerPlugin<?> plugin, PlayerPluginBinding<?> instance,
            RuntimeException ex) {
        reportCallError(ex, instance, "interrupted");
    }

    public void beforeSessionStart(@NonNull VMNContentSession session) {
        Generics.forEach(instances, withHandler(
                (plugin, instance) -> instance.beforeSessionStart(session),
                (plugin, instance, ex) ->
                        reportCallError(ex, instance, "beforeSessionStart", session)));
    }


    public void beforeContent(@NonNull PreparedContentItem<?> prepared,
            PreparedContentItem.Data<?> initData) {
        // The failure report includes only prepared; initData is left out of the message.
        Generics.forEach(instances, withHandler(
                (plugin, instance) -> instance.beforeContent(prepared, initData),
                (plugin, instance, ex) ->
                        reportCallError(ex, instance, "beforeContent", prepared)));
    }

    public void beforeClip(@NonNull VMNContentItem content, @NonNull VMNClip clip) {
        Generics.forEach(instances, withHandler(
                (plugin, instance) -> instance.beforeClip(content, clip),
                (plugin, instance, ex) ->
                        reportCallError(ex, instance, "beforeClip", content, clip)));
    }


    public void beforePlayWhenReady(boolean playing) {
        Generics.forEach(instances, withHandler(
                (plugin, instance) -> instance.beforePlayWhenReady(playing),
                (plugin, instance, ex) ->
                        reportCallError(ex, instance, "beforePlayWhenReady", playing)));
    }

    public void beforeSeek(@NonNull PlayheadPosition position) {
        Generics.forEach(instances, withHandler(
                (plugin, instance) -> instance.beforeSeek(position),
                (plugin, instance, ex) ->
                        reportCallError(ex, instance, "beforeSeek", position)));
    }

    public void beforeSavedSession(@NonNull VMNContentItem contentItem
            , @NonNull VMNContentSession.Builder sessionBuilder) {
        // Each binding receives the same builder, so changes made by one binding are seen by
        // bindings called after it.
        Generics.forEach(instances, withHandler(
                (plugin, instance) -> instance.beforeSavedSession(contentItem, sessionBuilder),
                (plugin, instance, ex) ->
                        reportCallError(ex, instance, "beforeSavedSession", contentItem, sessionBuilder)));
    }

    @Override
    public void close() {
        disposer.close();
    }

    /**
     * Repeatedly moves a plugin with no unresolved dependencies into the result and strikes its
     * class from the others' dependency sets. For example, if A depends on B's class and B has
     * none, pass one adds B and clears A's set, and pass two adds A, giving [B, A]. If A and B
     * depend on each other, no pass makes progress and the method throws. An empty input returns
     * an empty list.
     */
    public static List<VMNPlayerPlugin<?>> resolveDependencies(Set<VMNPlayerPlugin<?>> pluginsIn) {
        LinkedList<VMNPlayerPlugin<?>> orderedPlugins = new LinkedList<>();

        final HashMap<VMNPlayerPlugin<?>, Set<Class<? extends VMNPlayerPlugin<?>>>> unresolvedDeps = new HashMap<>(3);

        for(final VMNPlayerPlugin<?> plugin : pluginsIn) {
            unresolvedDeps.put(plugin, plugin.getDependencies());
        }

        // Set to true so that the loop runs at least once.
        boolean progress = true;

        while(!unresolvedDeps.isEmpty() && progress) {
            progress = false;
            for (Map.Entry<VMNPlayerPlugin<?>, Set<Class<? extends VMNPlayerPlugin<?>>>> entry
                    : unresolvedDeps.entrySet()) {
                if (entry.getValue().isEmpty()) {
                    progress = true;
                    final VMNPlayerPlugin<?> plugin = entry.getKey();
                    orderedPlugins.add(plugin);
                    unresolvedDeps.remove(plugin);
                    for(Map.Entry<VMNPlayerPlugin<?>, Set<Class<? extends VMNPlayerPlugin<?>>>> e
                            : unresolvedDeps.entrySet()) {
                        // Removal matches the plugin's exact runtime class, so a dependency
                        // declared as a supertype or interface is never satisfied.
                        e.getValue().remove(plugin.getClass());
                    }
                    // Leaves the entrySet loop right after the map was modified; carrying on
                    // iterating a HashMap after a remove would throw
                    // ConcurrentModificationException. Each pass therefore resolves at most one
                    // plugin.
                    break;
                }
            }
        }

        // progress is false only when a whole pass found no plugin without dependencies while some
        // remained. Those leftover entries are what the error message prints.
        if(progress) {
            return orderedPlugins;
        } else {
            throw PlayerException.make(PlayerPluginManager.PLUGIN_ERROR)
                    .setLevel(Level.FATAL)
                    .addMessage("Unresolved dependency conflict in loaded plugin: "
                            + Strings.printCollection(unresolvedDeps));
        }
    }
}
