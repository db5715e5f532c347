/*
 * Wraps one video player and turns its callbacks into named state events for an
 * AbstractPlayerCordovaPlugin listener. The constructor takes its player context from a shared
 * PlayerSingleton, builds the player, and registers itself for player and preload callbacks.
 * Loading has two steps: play prepares a session and stores it in the singleton; later,
 * clipPreloaded looks that item up and enqueues it. counter rises with each enqueue and falls at
 * each clip end, and that drives the hasNext flag. setEventListener must be called before events
 * arrive, because each callback calls the listener.
 */
package com.evterio.plugins.players.vmnimpl;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.quadafen.android.player.AndroidPlayerContext;
import com.quadafen.android.player.ContentPreloadController;
import com.quadafen.android.player.VMNVideoPlayerImpl;
import com.quadafen.android.player.api.PreparedContentItem;
import com.quadafen.android.player.api.VMNPlayerDelegate;
import com.quadafen.android.player.exo.ExoPreparedRendition;
import com.quadafen.android.player.model.MGID;
import com.quadafen.android.player.model.PlayheadInterval;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.android.player.view.VideoSurfaceView;
import com.quadafen.functional.Optional;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.ErrorHandler;
import com.quadafen.util.PlayerException;
import com.evterio.plugins.players.vmnimpl.player.PlayerSingleton;
import com.selnozo.mymtv.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerInterface implements ErrorHandler.Delegate, VMNPlayerDelegate, ContentPreloadController.Delegate {
    private static String TAG = "PlayerInterface";
    private AbstractPlayerCordovaPlugin listener;
    private Context context;

    // VMN Objects
    @NonNull
    private PlayerSingleton singleton;
    @NonNull private AndroidPlayerContext playerContext;
    @NonNull private VMNVideoPlayerImpl videoPlayer;
    @NonNull private VideoSurfaceView videoPlayerView;
    /**
     * Counts clips enqueued by clipPreloaded that no didEndClip has yet matched. It never goes
     * below zero, and stop resets it.
     */
    private int counter = 0;

    public PlayerInterface(Context context, VideoSurfaceView videoPlayerView) {
        this.context = context;

        // The context and prepared items live in the shared singleton, so clipPreloaded can find
        // the sessions that play stored.
        singleton = PlayerSingleton.getInstance(this);
        playerContext = singleton.getPlayerContext();
        // Preload callbacks drive enqueuing: items reach the player only through clipPreloaded.
        playerContext.contentPreloadController.get().registerDelegate(this);
        this.videoPlayerView = videoPlayerView;
        videoPlayer = playerContext.buildPlayer().autoPlay(true).offScreenRender(false).responseLooper(Looper.getMainLooper()).build();

        // Registers for playback callbacks, then attaches the surface the video renders on.
        videoPlayer.registerDelegate(this);
        videoPlayer.setView(Optional.of(videoPlayerView));
    }

    public VideoSurfaceView getView() {
        return this.videoPlayerView;
    }

    public List<PreparedContentItem<?>> getQueue() {
        return this.videoPlayer.getQueuedItems();
    }

    /**
     * Expects params[0] to be an array of objects, each with a music_video_id. Each id gets a
     * fixed prefix, so "123" becomes "mgid:arc:video:mtv.fr:123". A missing key throws
     * JSONException, which is logged and rethrown; entries before it have already been prepared.
     */
    public void play(JSONArray params) throws JSONException {
        try {
            JSONArray videos = params.getJSONArray(0);
            for (int v = 0; v < videos.length(); v++) {
                JSONObject video = videos.getJSONObject(v);
                play("mgid:arc:video:mtv.fr:"+ video.getString("music_video_id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Only builds and prepares the session, then stores it in the singleton; it enqueues nothing.
     * A RuntimeException becomes a PREPARE_SESSION_ERROR PlayerException carrying the id, and goes
     * through didEncounterError, the same path as other player errors.
     */
    public void play(String id) {
        try {
            VMNContentSession session = playerContext.buildSession(
                    MGID.make(id),
                    context.getString(R.string.app_name),
                    false)
                    .authRequired(false)
                    .build();
            final PreparedContentItem<ExoPreparedRendition> preparedSession = playerContext.prepareSession(session);
            this.singleton.addPreparedItem(preparedSession);

        }
        catch (RuntimeException e) {
            ErrorCode prepareSessionError = new ErrorCode("PREPARE_SESSION_ERROR", id);
            PlayerException playerException = PlayerException.make(prepareSessionError);
            this.didEncounterError(playerException);
        }
    }

    public void skip() {
        this.videoPlayer.advance();
    }

    public void pause() {
        this.videoPlayer.setPlayWhenReady(false);
    }

    public void resume() {
        this.videoPlayer.setPlayWhenReady(true);
    }

    /**
     * Flips the play-when-ready flag. The queue and position stay as they are.
     */
    public void playPause() {
        boolean value = !this.videoPlayer.willPlayWhenReady();
        this.videoPlayer.setPlayWhenReady(value);
    }

    /**
     * Returns the requested play-when-ready flag that pause, resume and playPause set.
     */
    public boolean isPlaying() {
        return this.videoPlayer.willPlayWhenReady();
    }

    /**
     * Drops the stored prepared items, empties the player, and zeroes counter so hasNext starts
     * fresh for the next source.
     */
    public void stop() {
        this.singleton.clearPreparedItems();
        this.videoPlayer.clear();
        this.counter = 0;
    }

    // Event Listeners
    public void setEventListener(AbstractPlayerCordovaPlugin listener) {
        this.listener = listener;
    }

    // Events
    /***********************************************************************************************
     **
     ** ContentPreloadController Delegate
     **
     **********************************************************************************************/

    @Override
    public void contentPreloaded(@NonNull VMNContentItem content) {
    }


    @Override
    public void clipPreloaded(@NonNull VMNContentItem content, @NonNull VMNClip clip) {
        // Looks up the prepared entry for the preloaded content, then the item for its session
        // key. The item is enqueued and reported only when both lookups succeed.
        Map.Entry<VMNContentSession, PreparedContentItem> item = this.singleton.getPreparedItemFromVMNContentItem(content);
        if (item != null) {
            Optional<PreparedContentItem> preparedItem = this.singleton.getPreparedItem(item.getKey());

            if (preparedItem.isPresent()) {
                this.videoPlayer.enqueue(preparedItem.get());

                JSONObject params = new JSONObject();
                try {
                    // isContentPlaying says whether the player already holds content when this
                    // clip is queued, for example false for the first source.
                    params.put("isContentPlaying", this.videoPlayer.getContentPlayer().getContent().isPresent());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.onStateChange("clipPreloaded", params);

                // Incremented after the event is sent, so a handler reacting to clipPreloaded
                // still sees the earlier count.
                this.counter++;
            }
        }
    }

    /**
     * Exceptions from preloading produce no event here.
     */
    @Override
    public void exceptionOccurred(PlayerException exception) {
    }


    /***********************************************************************************************
     **
     ** ErrorHandler Delegate
     **
     **********************************************************************************************/
    @Override
    public void didEncounterError(PlayerException error) {
        // NONFATAL and CRITICAL errors send didEncounterError; isQueueFull is true when at least
        // one item is queued. FATAL sends didEncounterFatalError with no details, and other levels
        // send nothing. Unlike the other events, a JSON failure here suppresses the event.
        if (error.getLevel().equals(PlayerException.Level.NONFATAL) || error.getLevel().equals(PlayerException.Level.CRITICAL)) {
            JSONObject params = new JSONObject();
            try {
                params.put("isContentPlaying", this.videoPlayer.getContentPlayer().getContent().isPresent());
                params.put("isQueueFull", this.videoPlayer.getQueuedItems().size() > 0);
                listener.onStateChange("didEncounterError", params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (error.getLevel().equals(PlayerException.Level.FATAL)) {
            listener.onStateChange("didEncounterFatalError");
        }
    }


    /***********************************************************************************************
     **
     ** VMNPlayer Delegate
     **
     **********************************************************************************************/
    @Override
    public void didLoadContentItem(VMNContentItem vmnContentItem) {
        JSONObject params = new JSONObject();
        try {
            // The artist comes from the item's clip that has the item's own mgid. If a put fails,
            // the event is still sent with whatever was filled in.
            params.put("mgid", vmnContentItem.getMgid());
            params.put("title", vmnContentItem.getTitle().get());
            params.put("artist_name", vmnContentItem.getClip(vmnContentItem.getMgid()).getArtist().get());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onStateChange("didLoadContentItem", params);
    }

    @Override
    public void didUnloadContentItem(VMNContentItem vmnContentItem) {
        // This and the next few playback callbacks forward only a state name, with no details.
        listener.onStateChange("didUnloadContentItem");
    }

    @Override
    public void didStartContentItem(VMNContentItem vmnContentItem) {
        listener.onStateChange("didStartContentItem");
    }

    @Override
    public void didEndContentItem(VMNContentItem vmnContentItem, boolean isCompletion) {
        listener.onStateChange("didEndContentItem");
    }

    @Override
    public void didStartClip(VMNContentItem vmnContentItem, VMNClip vmnClip) {
        listener.onStateChange("didStartClip", vmnClipToJson(vmnClip));
    }

    @Override
    public void didEndClip(VMNContentItem vmnContentItem, VMNClip vmnClip, boolean isCompletion) {
        // Example: two clips preloaded gives counter 2; the first clip ends, counter becomes 1 and
        // hasNext is true; the second ends, counter becomes 0 and hasNext is false.
        if (this.counter > 0) {
            this.counter--;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("isComplete", isCompletion);
            params.put("hasNext", this.counter > 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onStateChange("didEndClip", params);
    }

    @Override
    public void didStall(PlayheadPosition playheadPosition) {
        listener.onStateChange("didStall");
    }

    @Override
    public void didEndStall(PlayheadPosition playheadPosition) {
        listener.onStateChange("didEndStall");
    }

    @Override
    public void didPlay(PlayheadPosition playheadPosition) {
        listener.onStateChange("didPlay");
    }

    @Override
    public void didStop(PlayheadPosition playheadPosition) {
        listener.onStateChange("didStop");
    }


    @Override
    public void willSeek(PlayheadInterval playheadInterval) { }

    @Override
    public void didProgress(PlayheadInterval playheadInterval) {
        // The current item and its duration are read with get(), so both are expected to be
        // present while progress is reported.
        VMNContentItem item = this.videoPlayer.getCurrentContentItem().get();
        // The interval's end position is converted to an absolute position within the current
        // item, then read in milliseconds.
        PlayheadPosition.Absolute playhead = playheadInterval.getTo().asAbsolute(item);
        JSONObject params = new JSONObject();
        try {
            params.put("elapsedTime", playhead.getPosition(TimeUnit.MILLISECONDS));
            params.put("duration", item.getDuration(TimeUnit.MILLISECONDS).get());
            params.put("counter", this.counter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onStateChange("didProgress", params);
    }

    /**
     * Returns 0 when the content player has no content; otherwise returns the playhead as an
     * absolute position in milliseconds.
     */
    public long getElapsedTime() {
        Optional<VMNContentItem> contentItemOptional = this.videoPlayer.getContentPlayer().getContent();
        long elapsedTime = 0;
        if (contentItemOptional != null && contentItemOptional.isPresent()) {
            VMNContentItem item = contentItemOptional.get();
            if (item != null) {
                PlayheadPosition.Absolute playhead = this.videoPlayer.getContentPlayer().getPosition().asAbsolute(contentItemOptional.get());
                elapsedTime = playhead.getPosition(TimeUnit.MILLISECONDS);
            }
        }
        return elapsedTime;
    }

    /**
     * Returns 0 when there is no content or its duration is unknown.
     */
    public long getDuration() {
        VMNContentItem item = this.videoPlayer.getContentPlayer().getContent().orElse(null);
        return item != null ? item.getDuration(TimeUnit.MILLISECONDS).orElse(0L) : 0;
    }


    @Override
    public void didSeek(PlayheadInterval playheadInterval) { }

    /** AD **/
    @Override
    public void didBeginAds(final VMNContentItem vmnContentItem, final String slotId) { }

    /**
     * Like the other ad callbacks, the end of an ad slot sends no event to the listener.
     */
    @Override
    public void didEndAds(final VMNContentItem vmnContentItem, final String slotId, final boolean complete) { }

    @Override
    public void didBeginAdInstance(final VMNContentItem vmnContentItem, final String slotId, final String instanceId) { }

    @Override
    public void didEndAdInstance(final VMNContentItem vmnContentItem, final String slotId, final String instanceId, final boolean complete) { }

    @Override
    public void didProgressAd(long from, long to) { }

    @Override
    public void didPlayAd(final long timeMS) { }

    @Override
    public void didStopAd(final long timeMS) { }

    @Override
    public void didSeeTemporalTag(final PlayheadPosition position, final String contentLabel, final byte[] data) { }


    /** HELPERS **/
    private JSONObject vmnContentItemToJson(VMNContentItem vmnContentItem) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", vmnContentItem.getMgid());
            jsonObject.put("title", vmnContentItem.getTitle().get());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    private JSONObject vmnClipToJson(VMNClip vmnClip) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Takes the last colon-separated segment of the clip's MGID, which undoes the prefix
            // that play adds: "mgid:arc:video:mtv.fr:123" gives "123".
            String[] segmentsIds = vmnClip.getMgid().asString().split(":");
            jsonObject.put("music_video_id", segmentsIds[segmentsIds.length - 1]);
            jsonObject.put("title", vmnClip.getTitle().get());
            jsonObject.put("artist_name", vmnClip.getArtist().get());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
