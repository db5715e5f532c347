/*
 * Keeps one shared player context and a cache of prepared content items keyed by session. The
 * first getInstance call builds the context and registers the error delegate. Cached items are
 * then claimed by session, which removes them, or found by content mgid, which leaves them.
 */
package com.evterio.plugins.players.vmnimpl.player;

import com.quadafen.android.player.AndroidPlayerContext;
import com.quadafen.android.player.api.PreparedContentItem;
import com.quadafen.android.player.model.VMNContentItem;
import com.quadafen.android.player.model.VMNContentSession;
import com.quadafen.functional.Optional;
import com.quadafen.util.ErrorHandler;
import com.evterio.plugins.players.vmnimpl.App;

import java.util.HashMap;
import java.util.Map;

public class PlayerSingleton {

  private static final int MAX_BUFFER_SIZE_MEGS = 32;

  private static PlayerSingleton instance = null;

  private final Map<VMNContentSession, PreparedContentItem> preparedContent = new HashMap<>();
  private final AndroidPlayerContext androidPlayerContext;

  /**
   * Only the first call's delegate is registered; later calls ignore their argument.
   */
  public static PlayerSingleton getInstance(ErrorHandler.Delegate errorHandlerDelegate) {
    if (instance == null) {
      instance = new PlayerSingleton(errorHandlerDelegate);
    }
    return instance;
  }

  private PlayerSingleton(ErrorHandler.Delegate errorHandlerDelegate) {
    this.androidPlayerContext = new AndroidPlayerContext(App.getInstance(), null);
    this.androidPlayerContext.getErrorHandler().registerDelegate(errorHandlerDelegate);
  }

  public void addPreparedItem(PreparedContentItem item) {
    // Keyed by the item's own session, so a later item for an equal session replaces the earlier
    // one.
    preparedContent.put(item.getSession(), item);
  }

  // Prepared items are handed out only once.
  public Optional<PreparedContentItem> getPreparedItem(VMNContentSession session) {
    try {
      // The removal sits in finally, so the entry leaves the map even if this lookup throws.
      return Optional.from(preparedContent, session);
    } finally {
      preparedContent.remove(session);
    }
  }

  public Map.Entry<VMNContentSession, PreparedContentItem> getPreparedItemFromVMNContentItem(
    VMNContentItem content
  ) {
    Map.Entry<VMNContentSession, PreparedContentItem> match = null;

    // Returns the first entry whose session mgid matches, or null if none. HashMap order picks
    // among several matches, and the entry stays cached.
    for (Map.Entry<VMNContentSession, PreparedContentItem> entry : preparedContent.entrySet()) {
      if (entry.getKey().getContentMgid().equals(content.getMgid())) {
        match = entry;
        break;
      }
    }

    return match;
  }

  public void clearPreparedItems() {
    preparedContent.clear();
  }

  public AndroidPlayerContext getPlayerContext() {
    return androidPlayerContext;
  }
}
