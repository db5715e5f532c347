/*
 * Turns one playback's milestones into a single JSON start-time beacon. Each Session records the
 * latest timestamp of every milestone, the milestone recorded just before it and the gap between
 * them. It also collects properties as they are set. When the first-video-frame milestone arrives,
 * the beacon is built on the background executor and handed to the messenger. The beacon draws on
 * the content item, its player config, the current time zone, three collected URLs and one record
 * per named milestone.
 */
package com.quadafen.android.player.megabeacon;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.quadafen.android.player.PlayerResources;
import com.quadafen.android.player.VMNVideoPlayerImpl;
import com.quadafen.android.player.content.MediaGenService;
import com.quadafen.android.player.content.MediaRssService;
import com.quadafen.android.player.content.VMNCatalog;
import com.quadafen.android.player.instrumentation.InstrumentationAggregatorSession;
import com.quadafen.android.player.instrumentation.InstrumentationAggregatorSessionFactory;
import com.quadafen.android.player.instrumentation.InstrumentationSession;
import com.quadafen.android.player.instrumentation.InstrumentationSession.MilestoneType;
import com.quadafen.android.player.instrumentation.InstrumentationSession.PropertyKey;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.util.JSONUtil;
import com.quadafen.android.player.util.JSONUtil.JSONObjectBuilder;
import com.quadafen.concurrent.SignallingExecutor;
import com.quadafen.concurrent.SignallingFuture;
import com.quadafen.functional.Supplier;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import static com.quadafen.android.player.exo.ExoBufferController.HlsMasterManifestReceived;
import static com.quadafen.android.player.instrumentation.InstrumentationSession.AdConfigReceived;
import static com.quadafen.android.player.instrumentation.InstrumentationSession.AdConfigRequested;
import static com.quadafen.android.player.instrumentation.InstrumentationSession.AdPlayRequested;
import static com.quadafen.android.player.instrumentation.InstrumentationSession.AdPodEnded;
import static com.quadafen.android.player.instrumentation.InstrumentationSession.AdPodStarted;
import static com.quadafen.android.player.util.JSONUtil.fromString;
import static com.quadafen.android.player.util.JSONUtil.newObject;
import static com.quadafen.android.player.util.JSONUtil.optInteger;
import static com.quadafen.android.player.util.JSONUtil.optString;
import static com.quadafen.util.Utils.buildMap;
import static com.quadafen.util.Utils.withDefault;

public class MegaBeaconInstrumentationAggregator implements InstrumentationAggregatorSessionFactory
{
	public static final  MilestoneType                              StartMilestone    = new MilestoneType("StartMilestone");
	/**
	 * Maps each reported milestone to its beacon key. Unlisted milestones are still recorded and
	 * still count as predecessors, but they get no record of their own, and get returns null as
	 * the "last" name after them.
	 */
	private static final Map<InstrumentationSession.MilestoneType, String> milestoneNames = buildMap()
			.put(StartMilestone,                     "start")
			.put(VMNCatalog.PlayerConfigRequestedMilestone,    "requestConfig")
			.put(VMNCatalog.PlayerConfigReceivedMilestone,     "receivedConfig")
			.put(MediaRssService.RequestedMilestone, "loadFeed")
			.put(MediaRssService.ReceivedMilestone,  "loadedFeed")
			.put(MediaGenService.RequestedMilestone, "requestMediaGen")
			.put(MediaGenService.ReceivedMilestone,  "receivedMediaGen")
			.put(AdConfigRequested,                  "onAdRequested")
			.put(AdConfigReceived,                   "onAdReady")
			.put(AdPlayRequested,                    "adPlayRequested")
			.put(AdPodStarted,                       "onAdPlayStart")
			.put(AdPodEnded,                         "onAdPodComplete")
			.put(HlsMasterManifestReceived,                     "manifestLoaded")
			.put(VMNVideoPlayerImpl.PlayerReceivedPlayRequest,  "contentPlayRequest")
			.put(VMNVideoPlayerImpl.PlayerPlayedFirstFrameOfVideo, "contentStart")
			.build();
	@NonNull private final SignallingExecutor  executor;
	@NonNull private final MegaBeaconMessenger messenger;
	@NonNull private final Supplier<Calendar>  timeSupplier;
	@NonNull private final PlayerResources     resources;

	public MegaBeaconInstrumentationAggregator(@NonNull SignallingExecutor executor,
	                                           @NonNull MegaBeaconMessenger messenger,
	                                           @NonNull Supplier<Calendar> timeSupplier,
	                                           @NonNull PlayerResources resources
	) {
		this.executor = executor;
		this.messenger = messenger;
		this.timeSupplier = timeSupplier;
		this.resources = resources;
	}

	@Override
	public InstrumentationAggregatorSession newSession(@NonNull UUID userSessionId,
	                                                   @NonNull SignallingFuture<VMNContentItem> contentItem
	) {
		// Each call gives an independent session with its own timing state; only this factory's
		// collaborators are shared.
		return new Session(userSessionId, contentItem);
	}

	/**
	 * Content types other than the three listed map to an empty string.
	 */
	private static String contentTypeName(VMNContentItem.Type contentType) {
		switch (contentType) {
			case FULL_EPISODE:
				return "episode";
			case SINGLE_CLIP:
				return "clip";
			case PLAYLIST:
				return "playlist";
		}
		return "";
	}

	/**
	 * A milestone never reached gives all four fields null. Example: with start 1000, a milestone
	 * at 1450 following one at 1300 gives time 1450, fromStart 450 and fromLast 150.
	 */
	private static JSONObject buildMilestoneRecordFor(long startTime, @Nullable MilestoneOccurrence occurrence) {
		if (null == occurrence) {
			return newObject().setNull("time")
					.setNull("fromStart")
					.setNull("last")
					.setNull("fromLast")
					.build();
		}
		return newObject().set("time", occurrence.timestamp)
				.set("fromStart", occurrence.timestamp - startTime)
				.set("last", milestoneNames.get(occurrence.predecessor))
				.set("fromLast", occurrence.delta)
				.build();
	}

	class Session implements InstrumentationAggregatorSession
	{
		private final UUID                                                    sessionId;
		private final SignallingFuture<VMNContentItem>              contentItemFuture;
		/**
		 * dispatchBeacon reads these on the executor thread while milestoneReached and propertySet
		 * may still write them.
		 */
		private final Map<MilestoneType, MilestoneOccurrence>       milestoneOccurrences  = new ConcurrentHashMap<>();
		private final Map<PropertyKey, String>                      customProperties      = new ConcurrentHashMap<>();
		/**
		 * Set once from the StartMilestone time in the constructor; fromStart in every record is
		 * measured from it.
		 */
		private       long                                                  startTime;
		private       long                                                  lastTime;
		/**
		 * Starts as StartMilestone, so the start record names itself as predecessor with a zero
		 * gap.
		 */
		private       InstrumentationSession.MilestoneType lastMilestone = StartMilestone;

		Session(UUID sessionId, SignallingFuture<VMNContentItem> contentItemFuture) {
			this.sessionId = sessionId;
			this.contentItemFuture = contentItemFuture;
			// Recording Start first makes the map non-empty, so startTime is fixed here. This time
			// comes from timeSupplier, while later timestamps come from the caller.
			recordMilestone(StartMilestone, timeSupplier.get().getTimeInMillis());
		}

		@Override
		public void milestoneReached(@NonNull MilestoneType milestoneType, long timestamp) {
			recordMilestone(milestoneType, timestamp);
			maybeDispatchBeacon(milestoneType);
		}

		@Override
		public void propertySet(@NonNull PropertyKey key, String value) {
			// A later value for the same key replaces the earlier one; dispatchBeacon reads only
			// the three URL keys.
			customProperties.put(key, value);
		}

		private void recordMilestone(MilestoneType milestoneType, long timestamp) {
			// True only on the constructor's first call.
			if (milestoneOccurrences.isEmpty()) {
				startTime = timestamp;
				lastTime = timestamp;
			}
			// A repeated milestone overwrites its earlier occurrence. Example: start at 1000, then
			// AdConfigRequested at 1200 stores predecessor Start with gap 200. AdConfigReceived at
			// 1500 then stores predecessor AdConfigRequested with gap 300.
			milestoneOccurrences.put(milestoneType, new MilestoneOccurrence(timestamp, lastMilestone, timestamp - lastTime));
			lastMilestone = milestoneType;
			lastTime = timestamp;
		}

		private void maybeDispatchBeacon(MilestoneType milestoneType) {
			// Identity comparison, and each first-frame milestone submits another beacon. The
			// beacon is built asynchronously, so it reflects the state when the executor runs it,
			// not the state at the first frame.
			if (milestoneType == VMNVideoPlayerImpl.PlayerPlayedFirstFrameOfVideo) {
				executor.submit(this::dispatchBeacon);
			}
		}

		final void dispatchBeacon() {
			VMNContentItem contentItem = contentItemFuture.get();
			JSONObject config = fromString(contentItem.getPlayerConfig());
			final Calendar calendar = timeSupplier.get();
			final TimeZone timeZone = calendar.getTimeZone();
			// Takes the short zone name, using the daylight-saving variant when the current
			// instant falls in daylight time.
			String zoneAbbreviation = timeZone.getDisplayName(timeZone.inDaylightTime(calendar.getTime()), TimeZone.SHORT);

			// Config values go through optSet, and the URLs fall back to empty strings when their
			// properties were never set.
			JSONObject beacon = JSONUtil.newObject()
					.set("client", "android") //NON-NLS
					.set("beaconType", "videoStartTime") //NON-NLS
					.set("beaconVersion", "0.5.0") //NON-NLS
					.set("data", JSONUtil.newObject() //NON-NLS
							.set("phase", "loadContent") //NON-NLS
							.set("sessionId", sessionId.toString()) //NON-NLS
							.set("playId", contentItem.getInstanceId().toString()) //NON-NLS
							.set("mgid", contentItem.getMgid().getPrefix()) //NON-NLS
							.set("contentId", contentItem.getMgid().asString()) //NON-NLS
							.set("network", JSONUtil.newObject() //NON-NLS
									.optSet("geo", optString(config, "geo")) //NON-NLS
									.setNull("type") //NON-NLS
									.setNull("name") //NON-NLS
									.set("timezone", zoneAbbreviation) //NON-NLS
									.setNull("bwKbps") //NON-NLS
							)
							.set("pmt", JSONUtil.newObject() //NON-NLS
									.set("type", "network") //NON-NLS
									.set("contentType", contentTypeName(contentItem.getContentType())) //NON-NLS
									.set("useMediaGenFromFeed", false) //NON-NLS
									.optSet("group", optString(config, "group")) //NON-NLS
									.set("isDesktop", false) //NON-NLS
							)
							.set("ver", JSONUtil.newObject() //NON-NLS
									.set("playerVersion", resources.playerVersion()) //NON-NLS
							)
							.set("urls", JSONUtil.newObject() //NON-NLS
									.set("configURL", withDefault(customProperties, VMNCatalog.PlayerConfigUrlKey, "")) //NON-NLS
									.set("feedURL", withDefault(customProperties, MediaRssService.UrlKey, "")) //NON-NLS
									.set("mediaGenURL", withDefault(customProperties, MediaGenService.UrlKey, "")) //NON-NLS
							)
							.set("ads", JSONUtil.newObject() //NON-NLS
									.optSet("networkID", optInteger(config, "freewheelNetworkID")) //NON-NLS
									.optSet("siteSectionID", optString(config, "freewheelSiteSection")) //NON-NLS
									.set("preloadAdManifest", false) //NON-NLS
							)
							.with(this::addMilestones)
					)
					.build();
			messenger.deliverBeacon(beacon);
		}

		final void addMilestones(JSONObjectBuilder jsonObjectBuilder) {
			// Writes one key per named milestone straight into the data object, with null fields
			// for milestones not yet reached.
			for (Map.Entry<MilestoneType, String> entry : milestoneNames.entrySet()) {
				jsonObjectBuilder.set(entry.getValue(), buildMilestoneRecordFor(startTime, milestoneOccurrences.get(entry.getKey())));
			}
		}

		@Override
		public void close() { }
	}

	/**
	 * One recorded milestone: its timestamp, the milestone recorded just before it, and the gap
	 * from that milestone's timestamp.
	 */
	private static class MilestoneOccurrence
	{
		final long          timestamp;
		final InstrumentationSession.MilestoneType predecessor;
		final long delta;

		MilestoneOccurrence(long timestamp, InstrumentationSession.MilestoneType predecessor, long delta) {
			this.timestamp = timestamp;
			this.predecessor = predecessor;
			this.delta = delta;
		}
	}
}
