/*
 * Sends tracking beacons for the clips of a content item, by two routes. beforeContent sorts each
 * clip's beacons. Beacons with a start time become cue points in a CuepointSet, which fire when a
 * non-seek playhead interval covers them. Beacons with an elapsed time go into a set that the
 * player delegate, registered in the constructor, checks on every progress tick against the play
 * time it adds up. Both routes end in emitMediagenBeacon, which sends the HTTP request and removes
 * the beacon from its pending set, so the two sets hold beacons not yet sent. Unloading the item
 * clears both sets and closes the cue points.
 */
package com.quadafen.android.player.beacons;

import android.support.annotation.NonNull;

import com.quadafen.android.player.AndroidPlayerContext;
import com.quadafen.android.player.VMNPlayerDelegateBase;
import com.quadafen.android.player.VMNPlayerPluginBase;
import com.quadafen.android.player.VMNVideoPlayerImpl;
import com.quadafen.android.player.api.PreparedContentItem;
import com.quadafen.android.player.model.PlayheadChangeType;
import com.quadafen.android.player.model.PlayheadInterval;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNBeacon;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.util.CuepointSet;
import com.quadafen.android.player.util.URIPattern;
import com.quadafen.functional.Optional;
import com.quadafen.log.PLog;
import com.quadafen.net.HttpService;
import com.quadafen.util.IORuntimeException;
import com.quadafen.util.PlayerException;
import com.quadafen.util.Utils;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import static com.quadafen.util.ErrorCode.GENERAL_ERROR;
import static java.lang.String.format;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Handles mediagen beacon execution
 */
public class MediagenBeaconsPlayerBinding extends VMNPlayerPluginBase.PlayerPluginBindingBase<MediagenBeaconsPlayerBinding> {
    private final String TAG = Utils.generateTagFor(this);
    /**
     * Removes the literal "end-" prefix, so "end-5" leaves "5" for parsing.
     */
    private static final Pattern END_PREFIX_PATTERN = Pattern.compile("end-", Pattern.LITERAL);
    private final String packageName;
    private final HttpService httpService;
    /**
     * Beacons that carry an elapsed time and have not been sent yet. Progress ticks iterate this
     * set, and background tasks remove from it.
     */
    final Set<VMNBeacon> elapsedHashSet = Collections.synchronizedSet(new HashSet<>());
    /**
     * Beacons scheduled as cue points that have not been sent yet. emitMediagenBeacon sends only
     * beacons that are still in one of these two sets.
     */
    final Set<VMNBeacon> cuepointHashSet = Collections.synchronizedSet(new HashSet<>());
    @NonNull
    private final VMNVideoPlayerImpl videoPlayer;
    @NonNull
    private final AndroidPlayerContext playerContext;

    /**
     * Built anew by each beforeContent call, and null until the first one.
     */
    CuepointSet cuepointSet;

    public MediagenBeaconsPlayerBinding(@NonNull final VMNVideoPlayerImpl videoPlayer, @NonNull final AndroidPlayerContext playerContext) {
        this.videoPlayer = videoPlayer;
        this.playerContext = playerContext;
        this.httpService = playerContext.getHttpService();
        this.packageName = playerContext.getAppContext().getPackageName();

        // The delegate keeps per-item play state that the beacon sets can't hold: the current clip
        // used when sending, and the milliseconds played.
        videoPlayer.registerDelegate(new VMNPlayerDelegateBase() {
            VMNClip currentClip;
            VMNContentItem currentContentItem;
            // Milliseconds of playback added up since the last content load or clip start, so
            // elapsed beacons are measured from the start of the current clip.
            long elapsed = 0;

            @Override
            public void didLoadContentItem(final VMNContentItem contentItem) {
                elapsed = 0;
                this.currentContentItem = contentItem;
            }

            @Override
            public void didStartClip(final VMNContentItem contentItem, final VMNClip clip) {
                elapsed = 0;
                this.currentClip = clip;
            }

            @Override
            public void didProgress(final PlayheadInterval interval) {

                if (currentContentItem != null) {
                    // Both ends are converted to absolute millisecond positions against the loaded
                    // item. The interval's length is added whatever its change type. Ticks that
                    // arrive before any item is loaded add nothing.
                    long from = interval.getFrom().asAbsolute(currentContentItem).getPosition(TimeUnit.MILLISECONDS);
                    long to = interval.getTo().asAbsolute(currentContentItem).getPosition(TimeUnit.MILLISECONDS);
                    elapsed += (to - from);
                }

                // Iterating a Collections.synchronizedSet needs its lock held by hand, or a
                // concurrent removal by a send task could break the loop.
                synchronized (elapsedHashSet) {
                    for (VMNBeacon beacon : elapsedHashSet) {
                        // Beacon elapsed values are in seconds. With elapsed = 5 the check is 5000
                        // < elapsed, so the beacon is first submitted on the tick that takes
                        // playback past 5000 ms. It is submitted again on every later tick until a
                        // send removes it.
                        if (beacon.getElapsed()
                                  .filter(time -> (time * 1000) < elapsed)
                                  .isPresent()) {
                            // one send of a beacon at a time: a later tick's task finds it sent and removed
                            playerContext.getBackgroundExecutor().submit(() -> {
                                // Locks on the beacon so that two queued tasks for the same beacon
                                // can't send at once.
                                synchronized (beacon) {
                                    emitMediagenBeacon(currentClip, beacon);
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void didUnloadContentItem(final VMNContentItem contentItem) {
                elapsed = 0;
                // Forgets beacons of the unloaded item that were never sent, so they can't fire
                // against the next item.
                elapsedHashSet.clear();
                cuepointHashSet.clear();
                cuepointSet.close();
            }
        });
    }

    @Override
    public MediagenBeaconsPlayerBinding getInterface() {
        return this;
    }

    @Override
    public void beforeContent(final PreparedContentItem preparedContentItem, final PreparedContentItem.Data data) {
        final CuepointSet.Builder cuePointBuilder = new CuepointSet.Builder();

        // Beacons with both a start time and an elapsed time skip the cue-point branch and are
        // tracked only by elapsed time, below.
        final VMNContentItem contentItem = data.getContentItem();
        for (final VMNClip clip : contentItem.getClips()) {
            for (final VMNBeacon beacon : clip.getBeacons()) {
                if (beacon.getStartTime().isPresent() && !beacon.getElapsed().isPresent()) {

                    //validate cuepoint
                    if ("swf".equals(beacon.getStartTime().get()) || // swf not supported in android
                          beacon.getType().isPresent()) { // startTime with a type other than swf is not supported
                        // Reported as non-fatal, so playback goes on and only this beacon is
                        // dropped.
                        playerContext.getErrorHandler().fail(PlayerException.make(GENERAL_ERROR)
                                                                   .setLevel(PlayerException.Level.NONFATAL)
                                                                   .addMessage(format("Invalid beacon found: %s", beacon.toString())));
                        PLog.w(TAG, format("Invalid beacon found: %s", beacon.toString()));
                        continue;
                    }
                    cuepointHashSet.add(beacon);

                    final long cuePointPosition;
                    try {
                        // Any start time beginning with "end" is taken as an offset back from the
                        // clip's end. If the remainder is not a number, parseLong throws and the
                        // catch below skips the beacon.
                        if (beacon.getStartTime().get().startsWith("end")) { // handle "end" beacon types
                            final Optional<Long> duration = clip.getDuration(MILLISECONDS);
                            if (!duration.isPresent()) {
                                playerContext.getErrorHandler().fail(PlayerException.make(GENERAL_ERROR)
                                                                           .setLevel(PlayerException.Level.NONFATAL)
                                                                           .addMessage(format("No duration found for clip %s", clip.toString())));
                                continue;
                            }

                            // Plain "end" is treated as "end-0".
                            String endTime = "end".equals(beacon.getStartTime().get()) ? "end-0" : beacon.getStartTime().get();
                            String timeStr = END_PREFIX_PATTERN.matcher(endTime).replaceAll("");

                            // cue point one second before the end, minus the end offset
                            cuePointPosition = duration.get() - 1000 - Long.parseLong(timeStr) * 1000;
                        }
                        else {
                            // Plain start times are whole seconds: "10" becomes 10000 ms.
                            cuePointPosition = Long.parseLong(beacon.getStartTime().get()) * 1000;
                        }

                        // The position is indexed to this clip within the item. Seeked intervals
                        // are excluded, so jumping over the point does not fire the beacon.
                        cuePointBuilder.addCuePoint(
                              interval -> {return interval.contains(contentItem, PlayheadPosition.indexedPosition(contentItem.getClipIndex(clip), cuePointPosition, MILLISECONDS)) &&
                                                  interval.getType() != PlayheadChangeType.Seeked;
                              },
                              interval -> emitMediagenBeacon(clip, beacon));
                    }
                    catch (final NumberFormatException e) {
                        PLog.e(TAG, format("Unable to add reporting beacon %s, invalid start time provided", beacon), e);
                        playerContext.getErrorHandler().fail(PlayerException.make(GENERAL_ERROR, e)
                                                                   .setLevel(PlayerException.Level.NONFATAL));
                        continue;
                    }
                }
                if (beacon.getElapsed().isPresent()) {
                    elapsedHashSet.add(beacon);
                }
            }
        }
        cuepointSet = cuePointBuilder.build();
        // Gives the cue point set the player it works with.
        cuepointSet.setVideoPlayer(Optional.of(videoPlayer));
    }

    /**
     * Builds ten random decimal digits, one at a time. Leading zeros are kept, because the result
     * is a string.
     */
    private static String buildTenDigitString() {
        String s = "";
        Random rand = new Random();
        for (int i = 0; i < 10; i++) {
            int n = rand.nextInt(10); // Gives n such that 0 <= n < 10
            s = s.concat(Integer.toString(n));
        }
        return s;
    }

    /**
     * Sends the beacon only if it is, by identity, one of this clip's beacons and is still pending
     * in either set. After a send it is gone from the sets, so later calls for it do nothing.
     */
    final void emitMediagenBeacon(final VMNClip clip, final VMNBeacon beacon) {
        final String url = beacon.getUrl();
        final String method = beacon.getMethod().orElse("GET");
        final URIPattern uriPattern = URIPattern.forString(url);
        // Fills the URL template's "ref" with the app package name and its "ord" with a fresh
        // random ten-digit value on every send.
        final URI formattedURI = uriPattern.toURI(new HashMap<String, String>() {{
            put("ref", packageName);
            put("ord", buildTenDigitString());
        }});

        try {
            for (final VMNBeacon b : clip.getBeacons()) {
                if (b == beacon && (cuepointHashSet.contains(beacon) || elapsedHashSet.contains(beacon))) {
                    if ("POST".equals(method)) {
                        final HttpService.Request request = httpService.post(formattedURI);
                        if (beacon.getProps().isPresent()) {
                            Map<String, Object> props = beacon.getProps().get();
                            // For POST, each entry of the beacon's props goes out as a request
                            // header, with its value's toString as the value.
                            for (String key : props.keySet()) {
                                request.header(key, props.get(key).toString());
                            }
                        }
                        PLog.i(TAG, format("Attempting to execute post request for %s", beacon));
                        request.execute();
                    }
                    else {
                        PLog.i(TAG, format("Attempting to execute %s request for %s", method, beacon));
                        // Any method other than POST, GET by default, is sent with no headers.
                        httpService.method(method)
                              .uri(formattedURI)
                              .execute();
                    }
                    //remove once sent successfully
                    if (cuepointHashSet.contains(beacon)) {
                        cuepointHashSet.remove(beacon);
                    }
                    else if (elapsedHashSet.contains(beacon)) {
                        elapsedHashSet.remove(beacon);
                    }
                }
            }
        }
        catch (IORuntimeException e) {
            // The beacon stays in its set when the request fails, so an elapsed beacon is
            // submitted again on the next progress tick.
            playerContext.getErrorHandler().fail(PlayerException.make(GENERAL_ERROR, e)
                                                       .setLevel(PlayerException.Level.NONFATAL));
            PLog.e(TAG, format("Failed to execute %s request for mediagen beacon to url %s", method, formattedURI), e);
        }
    }

    @Override
    public void close() {
        // Guards the case where the binding is closed before beforeContent ever built a cue point
        // set.
        if (cuepointSet != null) {
            cuepointSet.close();
        }
    }
}
