package com.quadafen.android.player;

import android.view.SurfaceHolder;

import com.quadafen.android.R;
import com.quadafen.android.player.api.PreparedRendition;
import com.quadafen.android.player.model.PlayheadChangeType;
import com.quadafen.android.player.model.VMNRendition;
import com.quadafen.android.player.view.VideoSurfaceView;
import com.quadafen.functional.Optional;
import com.quadafen.mgmt.Delegator;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.PlayerException;

import java.util.concurrent.TimeUnit;

/**
 * A player that loads prepared renditions onto a surface and reports progress, tags and errors to
 * its delegates.
 */
public interface CorePlayer<T extends PreparedRendition> extends Delegator<CorePlayer.Delegate> {
  //TODO - make this exception handling more homogenous
  ErrorCode PLAYBACK_ERROR = new ErrorCode(
    "PLAYBACK_ERROR",
    "Could not play",
    R.string.playback_error
  );
  /**
   * Each code carries a string resource that the error slate shows. A resource id of 0 makes the
   * slate fall back to a general message.
   */
  ErrorCode
    RENDER_ERROR =
    new ErrorCode("RENDER_ERROR", "Could not render to surface", R.string.render_error);

  /**
   * <p>Loads the rendition
   * <p>Sets the video and/or audio media source to the respective uri's</p>
   * <p>Creates these players if non exist</p>
   *
   * @param rendition the Uri's and captioning data that should be set to the media source
   */
  void setRendition(Optional<T> rendition);

  /**
   * <p>Sets the video surface for the player</p>
   * <p>Creates a video player if one does not exist</p>
   * <p>Slaves non video players to the video player if one exists already</p>
   *
   * @param videoSurfaceView The view holding the video surface
   */
  void setVideoSurface(VideoSurfaceView videoSurfaceView);

  void setSurfaceHolder(SurfaceHolder surfaceHolder);

  /**
   * <p>If true the player will transition the player to STATE_READY when it enters STATE_BUFFERING
   * which will automatically start playing if offset and media are present for the video</p>
   * <p>If false the player will transition the player to STATE_IDLE when it enters STATE_BUFFERING.</p>
   * <p>Standard ads and content both will need this set to true to play properly. Both require
   * playWhenReady to be true to present a loaded video</p>
   *
   * @param willPlayWhenReady Determines playWhenReady state for the video when
   *                              content is loaded
   */
  void setPlayWhenReady(boolean willPlayWhenReady);

  /**
   * @return <p>If true the player will transition the player from STATE_BUFFERING to STATE_READY</p>
   * <p>If false the player will transition the player from STATE_BUFFERING to STATE_IDLE</p>
   */
  boolean willPlayWhenReady();

  /**
   * <p>If set to true the player will set its playWhenReady state to true even if someone is away
   * Or if it is in the background. </p>
   * <p>If set to false the player follows the policy or handing focus to the Activity or Fragment
   * </p>
   * <p>By default the player will follow away to the player lifecycle or handing the player focus
   * </p>
   *
   * @param offScreenRender whether the player keeps rendering while off screen
   */
  void setOffScreenRender(boolean offScreenRender);

  /**
   * @param timeUnit milliseconds, seconds, etc
   * @return position in the time unit
   */
  long getPosition(TimeUnit timeUnit);

  /**
   * Buffer depth
   * @param timeUnit the unit of the result
   * @return the buffer depth in the time unit
   */
  long getBufferDepth(TimeUnit timeUnit);

  /**
   * Put the media into the position of the given time unit
   * @param durationMs the position to move to
   * @param timeUnit the unit of the position
   */
  void setPosition(long durationMs, TimeUnit timeUnit);

  /**
   * @return a simple value between 0 and 100 with directly represents the percentage of the total
   * duration of the media that has been buffered
   */
  int getBufferedPercentage();

  /**
   * Callbacks a player sends to its registered delegates.
   */
  interface Delegate {
    void playheadChanged(
      PlayheadChangeType changeType,
      VMNRendition rendition,
      long positionMillis,
      long streamMillis,
      TimeUnit timeUnit
    );

    /**
     * Notify rendition is ready
     */
    void renditionLoaded(VMNRendition rendition);

    /**
     * A rendition has started playing
     */
    void renditionStarted(VMNRendition rendition, long position, TimeUnit timeUnit);

    void renditionEnded(VMNRendition rendition, boolean completed);

    /**
     * Notify player has removed rendition
     */
    void renditionUnloaded(VMNRendition rendition);

    //TODO not sure if the event and its param are unique enough to simply call this 'key'?
    /**
     * <p>Event that fires for Timed Metadata that has been shown at their frame position in the
     * video. These may fire out of order due to the way the onCue callback works and should be
     * considered ondemand of where playback is in the stream. If the cue does not make sense in the
     * context of the player and video, it should be discarded since the player can not guarantee
     * it will be in order or is past or current relevant due to seeking in the video.</p>
     *
     * @param temporalTagType converted Metadata to a String from the Text of the Metadata
     * @param data            The data that was contained in the ID3 tag
     * @param position        the position in the video that metadata was set
     */
    void temporalTagCrossed(long position, String temporalTagType, byte[] data);

    /**
     * Errors reach delegates here rather than being thrown to the caller.
     */
    void error(PlayerException exception);
  }

  /**
   * No-op implementation, so a delegate overrides only the callbacks it needs.
   */
  class DelegateBase implements Delegate {

    @Override
    public void playheadChanged(
      PlayheadChangeType changeType,
      VMNRendition rendition,
      long positionMillis,
      long streamMillis,
      TimeUnit timeUnit
    ) {
    }

    /**
     * Parameters are passed by position: the first is the tag position, the second the tag type,
     * the third the tag data, whatever the names here.
     */
    @Override
    public void temporalTagCrossed(long streamMillis, String prefix, byte[] data) {
    }

    @Override
    public void renditionLoaded(VMNRendition rendition) {
    }

    @Override
    public void renditionStarted(VMNRendition rendition, long startPosition, TimeUnit timeUnit) {
    }

    @Override
    public void renditionEnded(VMNRendition rendition, boolean completed) {
    }

    @Override
    public void renditionUnloaded(VMNRendition rendition) {
    }

    @Override
    public void error(PlayerException exception) {
    }
  }
}
