/*
 * Plugs beacon reporting into a player context. The plugin builds an aggregator from the context's
 * background executor, clock and player resources, plus a relay created from the HTTP service and
 * the given topic. It registers the aggregator with the context's instrumentation service, so
 * every instrumentation session created afterwards also feeds it. bindPlugin constructs the plugin
 * and registers it with the context, and close unregisters the aggregator. Each player gets a
 * binding whose interface has no methods.
 */
package com.quadafen.android.player.megabeacon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.quadafen.android.player.AndroidPlayerContext;
import com.quadafen.android.player.PlayerPluginManager;
import com.quadafen.android.player.VMNPlayerPlugin;
import com.quadafen.android.player.VMNPlayerPluginBase;
import com.quadafen.android.player.VMNVideoPlayerImpl;
import com.quadafen.android.player.api.VMNPlayerDelegate;
import com.quadafen.android.player.instrumentation.InstrumentationService;

public class MegaBeaconPlugin extends VMNPlayerPluginBase<MegaBeaconInterface>
{
	@NonNull private final InstrumentationService firehoseInstrumentation;

	@NonNull private final MegaBeaconInstrumentationAggregator megaBeaconAggregator;

	public static MegaBeaconPlugin bindPlugin(AndroidPlayerContext playerContext, String topic) {
		MegaBeaconPlugin plugin = new MegaBeaconPlugin(playerContext, topic);
		playerContext.registerPlugin(plugin);
		return plugin;
	}

	/**
	 * The aggregator is registered during construction, so sessions created from then on feed it
	 * even before bindPlugin registers the plugin.
	 */
	MegaBeaconPlugin(AndroidPlayerContext playerContext, String topic) {
		super(playerContext.getAppContext());
		firehoseInstrumentation = playerContext.getInstrumentationService();
		final MegaBeaconMessenger beaconMessenger = new SimpleMegaBeaconRelay(playerContext.getHttpService(), topic);
		megaBeaconAggregator = new MegaBeaconInstrumentationAggregator(
				playerContext.getBackgroundExecutor(), beaconMessenger,
				playerContext.timeSupplier(), playerContext.getPlayerResources());

		firehoseInstrumentation.registerSessionFactory(megaBeaconAggregator);
	}

	@Override
	@Nullable
	public VMNPlayerPlugin.PlayerPluginBinding<MegaBeaconInterface> playerCreated(@NonNull VMNVideoPlayerImpl player,
	                                                              @NonNull VMNPlayerDelegate delegateRepeater,
	                                                              @NonNull PlayerPluginManager playerPluginManager
	) {
		// Each player gets a fresh binding, while the aggregator is shared across the whole
		// context.
		return new MegaBeaconPluginBinding();
	}

	@Override
	public void close() {
		// Only stops new sessions from feeding the aggregator; sessions already created keep their
		// subsessions.
		firehoseInstrumentation.unregisterSessionFactory(megaBeaconAggregator);
	}

	private static class MegaBeaconPluginBinding extends PlayerPluginBindingBase<MegaBeaconInterface>
	{
		private final MegaBeaconInterface iface = new MegaBeaconInterface() {
		};

		@Override
		@NonNull
		public MegaBeaconInterface getInterface() {
			return iface;
		}

		@Override
		public void close() {
		}

	}
}
