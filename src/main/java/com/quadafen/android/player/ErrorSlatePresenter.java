/*
 * Shows a PlayerException's message in an error slate text view and hides it again, with every
 * view change posted through the handler. The constructor subscribes a consumer to the player's
 * exception reference, so each exception reported there updates the slate. If the layout has no
 * error_slate view, both operations do nothing. A RuntimeException while posting is rethrown as a
 * nonfatal GENERAL_ERROR.
 */
package com.quadafen.android.player;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.quadafen.android.R;
import com.quadafen.android.concurrent.WeakHandler;
import com.quadafen.functional.Consumer;
import com.quadafen.functional.Optional;
import com.quadafen.mgmt.Owned;
import com.quadafen.util.ErrorCode;
import com.quadafen.util.PlayerException;

public class ErrorSlatePresenter {

  @Owned @NonNull
  private final Consumer<PlayerException> exceptionConsumer
      = e -> setMessageForErrorSlate(e);
  final Optional<TextView> textView;
  @Owned @NonNull private final WeakHandler handler;

  public ErrorSlatePresenter(
    @NonNull View view,
    @NonNull VMNVideoPlayerImpl player,
    @Owned @NonNull WeakHandler handler
  ) {
    textView = Optional.ofNullable(view.findViewById(R.id.error_slate));
    this.handler = handler;

    player.exceptionReference.notify(exceptionConsumer);
  }

  public void setMessageForErrorSlate(@NonNull PlayerException e) {
    int slateText = e.getErrorCode().resourceId;
    try {
      handler.post(
        () ->
          textView.with(v -> {
            v.setVisibility(View.VISIBLE);
            // A resource id of 0 means the error code has no message, so the general error string
            // is shown.
            v.setText(slateText == 0 ? R.string.general_error : slateText);
          })
      );
    } catch (RuntimeException re) {
      throw PlayerException.make(ErrorCode.GENERAL_ERROR, re).setLevel(PlayerException.Level.NONFATAL);
    }
  }

  public void hideErrorSlate() {
    try {
      if (textView.isPresent()) {
        handler.post(() -> textView.get().setVisibility(View.GONE));
      }
    } catch (RuntimeException re) {
      throw PlayerException.make(ErrorCode.GENERAL_ERROR, re).setLevel(PlayerException.Level.NONFATAL);
    }
  }
}
