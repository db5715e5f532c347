/*
 * Loads a session's content item on the executor, picks the clip to start from, and asks the
 * buffer controller to prepare that clip's rendition at the session's playhead offset. The caller
 * gets back a future carrying the item, the clip and the prepared rendition. Each loaded clip is
 * recorded in two weak maps, rendition to clip and clip to item. The listener registered in the
 * constructor uses them to turn a later renditionPrepared report into clipPreloaded on the
 * delegate. close unregisters that listener and closes the repeater.
 */
package com.quadafen.android.player;

import android.support.annotation.NonNull;

import com.quadafen.android.player.api.PreparedContentItem;
import com.quadafen.android.player.api.PreparedRendition;
import com.quadafen.android.player.content.VMNCatalog;
import com.quadafen.android.player.instrumentation.InstrumentationSession;
import com.quadafen.android.player.model.PlayheadPosition;
import com.quadafen.android.player.model.VMNClip;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.android.player.model.VMNRendition;
import com.quadafen.android.player.rendition.BufferController;
import com.quadafen.concurrent.SignallingExecutor;
import com.quadafen.concurrent.SignallingFuture;
import com.quadafen.mgmt.DelegateManager;
import com.quadafen.mgmt.Delegator;
import com.quadafen.mgmt.Owned;
import com.quadafen.mgmt.RegisteringRepeater;
import com.quadafen.util.Utils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class ContentPreloadController<T extends PreparedRendition> implements Delegator<ContentPreloadController.Delegate> {
  /**
   * No-op implementations, so a listener can override only the callback it needs.
   */
  public static class DelegateBase implements Delegate {
    @Override
    public void contentPreloaded(VMNContentItem contentItem) {

    }

    @Override
    public void clipPreloaded(VMNContentItem contentItem, VMNClip clip) {

    }
  }

  public interface Delegate {
    void contentPreloaded(@NonNull VMNContentItem contentItem);
    void clipPreloaded(@NonNull VMNContentItem contentItem, @NonNull VMNClip clip);
  }

  @Owned
  @NonNull private final RegisteringRepeater<Delegate> repeater = new RegisteringRepeater<>(Delegate.class);
  /**
   * Obtained from the repeater; every callback this class emits is made on it, and
   * registerDelegate and unregisterDelegate go to the same repeater.
   */
  @NonNull final Delegate delegator;
  @Owned @NonNull private final DelegateManager delegateManager= new DelegateManager();
  @NonNull final SignallingExecutor executor;
  @NonNull final VMNCatalog catalog;
  @NonNull final BufferController<T> bufferController;

  /**
   * Weak keys let entries vanish once a rendition or clip is no longer referenced elsewhere; 5 is
   * only the initial capacity.
   */
  final Map<VMNRendition, VMNClip> preparedClips = new WeakHashMap<>(5);
  final Map<VMNClip, VMNContentItem> preparedItems = new WeakHashMap<>(5);

  public ContentPreloadController(
    @NonNull VMNCatalog catalog,
    @NonNull SignallingExecutor executor,
    @NonNull BufferController<T> bufferController
  ) {
    this.delegator = repeater.get();
    this.executor = Utils.requireArgument("executor", executor);
    this.catalog = Utils.requireArgument("catalog", catalog);
    this.bufferController = Utils.requireArgument("bufferController", bufferController);

    // The lookup chain only finds a clip and item if prepare recorded this rendition and the entry
    // has not been collected.
    delegateManager.register(bufferController, new BufferController.Delegate() {
      @Override public void renditionPrepared(
        VMNRendition rendition, long position, TimeUnit timeUnit
      ) {
        VMNClip clip = preparedClips.get(rendition);
        VMNContentItem item = preparedItems.get(clip);
        delegator.clipPreloaded(item, clip);
      }
    });
  }

  /**
   * Same as the two-argument form, using InstrumentationSession.NULL.
   */
  public PreparedContentItem<T> prepare(VMNContentSession session) {
    return prepare(session, InstrumentationSession.NULL);
  }

  /**
   * Caches content items and prepared renditions
   * @param session the session to prepare
   * @return future with delegator data about prepared rendition and content item
   */
  public PreparedContentItem<T> prepare(
    @NonNull VMNContentSession session, @NonNull InstrumentationSession instrumentationSession
  ) {
    //the session position is read when the task runs on the executor, not when prepare is called
    return new PreparedContentItem<T>() {
      // The task is submitted while the anonymous item is built, so loading starts before prepare
      // returns.
      private final SignallingFuture<Data<T>> future = executor.submit(() -> {
        VMNContentItem item = catalog.getContentItem(session, instrumentationSession);

        PlayheadPosition position = session.getPosition();

        VMNClip clip;
        // Live items start from clip 0 regardless of the playhead; other items use the clip
        // containing the position.
        if (item.isLive()) {
          clip = item.getClip(0);
        } else {
          clip = item.getClipContaining(position);
        }

        //remove first so the map keeps the current rendition instance as its key
        for (VMNClip c : item.getClips()) {
          preparedClips.remove(c.getRendition());
          preparedClips.put(c.getRendition(), c);
          // Each clip maps to this item, replacing any earlier item stored under an equal clip.
          preparedItems.put(c, item);
        }
        // Fires after the maps are filled and before the rendition is prepared, so delegates see
        // the item even if preparation then throws and fails the future.
        delegator.contentPreloaded(item);

        // The playhead is converted to an item-relative position and passed as a millisecond
        // offset with a matching unit.
        T preparedRendition = bufferController.prepare(
          instrumentationSession,
          clip.getRendition(), position.asIndexed(item).getOffset(TimeUnit.MILLISECONDS),
          TimeUnit.MILLISECONDS
        );
        return new Data<T>() {
          @Override
          public VMNContentItem getContentItem() {
            return item;
          }

          @Override
          public VMNClip getPreparedClip() {
            return clip;
          }

          @Override
          public T getPreparedRendition() {
            return preparedRendition;
          }

        };
      });

      // Reads the session position at call time, which can differ from the position the task used.
      @Override public String toString() {
        return "PreparedContentItem{" +
          "session=" + session +
          ", position=" + session.getPosition() +
          '}';
      }

      @Override public VMNContentSession getSession() {
        return session;
      }

      @Override public SignallingFuture<Data<T>> getData() {
        return future;
      }

      @Override public void close() {

      }
    };
  }


  @Override public void registerDelegate(Delegate delegate) {
    repeater.registerDelegate(delegate);
  }

  @Override public void unregisterDelegate(Delegate delegate) {
    repeater.unregisterDelegate(delegate);
  }

  /**
   * The buffer listener is removed before the repeater closes, so a late renditionPrepared is not
   * forwarded through a closed repeater.
   */
  @Override public void close() {
    delegateManager.close();
    repeater.close();
  }
}
