/*
 * Shows clip overlays as image views laid over a percent-based frame layout. update takes a batch
 * of add and remove operations and applies them as one task on the main-thread executor. Each
 * overlay maps to an ImageView kept in views. buildViewFor sizes that view from the overlay's dp
 * dimensions and anchors it by its x and y factors. The bitmap is set later, when the player
 * binding reports it.
 */
package com.quadafen.android.player.overlays;

import android.support.annotation.NonNull;
import android.support.percent.PercentFrameLayout;
import android.support.percent.PercentLayoutHelper;
import android.view.Gravity;
import android.widget.ImageView;

import com.quadafen.android.player.model.VMNClipOverlay;
import com.quadafen.android.util.AndroidUtil;
import com.quadafen.concurrent.SignallingCollection;
import com.quadafen.concurrent.SignallingExecutor;
import com.quadafen.mgmt.Owned;
import com.quadafen.mgmt.SafeCloseable;
import com.quadafen.util.Generics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediagenOverlayPresenter implements SafeCloseable {
    /**
     * Holds one image view per overlay. The presenter owns these views, and getViews returns this
     * same map rather than a copy.
     */
    @Owned
    @NonNull
    private final Map<VMNClipOverlay, ImageView> views = new HashMap<>();

    @NonNull
    private final MediagenOverlayPlayerBinding playerBinding;
    @NonNull
    private final PercentFrameLayout rootContainer;
    @NonNull
    private final SignallingExecutor mainThreadExecutor;

    public MediagenOverlayPresenter(@NonNull MediagenOverlayPlayerBinding playerBinding,
                                    @NonNull PercentFrameLayout rootContainer,
                                    @NonNull SignallingExecutor mainThreadExecutor) {
        this.playerBinding = playerBinding;
        this.rootContainer = rootContainer;
        this.mainThreadExecutor = mainThreadExecutor;
    }

    /**
     * Returns at once. The operations are applied in list order inside one task run by
     * mainThreadExecutor, so each view change runs through that executor.
     */
    public void update(@NonNull List<SignallingCollection.Operation<VMNClipOverlay>> deltaList) {
        mainThreadExecutor.submit(() -> {
            for (SignallingCollection.Operation<VMNClipOverlay> operation: deltaList) {
                switch (operation.type) {
                    case ADD:
                        // Generics.getOrAdd supplies the view for this overlay from views, and
                        // buildViewFor is supplied to produce it.
                        rootContainer.addView(Generics.getOrAdd(views, operation.value, () -> buildViewFor(operation.value)));
                        break;
                    case REMOVE:
                        // Removes from the container the view the map holds for this overlay.
                        Generics.with(views.get(operation.value), rootContainer::removeView);
                }
            }
        });
    }

    @NonNull
    ImageView buildViewFor(@NonNull VMNClipOverlay overlay) {
        final ImageView out = new ImageView(this.rootContainer.getContext());
        // The dp sizes become pixels here, and the cast below truncates them, so a width of 10.7
        // px becomes 10.
        final float width = AndroidUtil.dpToPx(rootContainer.getContext(), overlay.getWidth());
        final float height = AndroidUtil.dpToPx(rootContainer.getContext(), overlay.getHeight());
        final float xf = overlay.getXFactor();
        final float yf = overlay.getYFactor();
        // A factor below 0.5 anchors to the near edge and above 0.5 to the far edge. Exactly 0.5
        // centers the view on that axis, so xf 0.5 with yf 0.9 gives CENTER_HORIZONTAL | BOTTOM.
        final int gravity = (xf < 0.5 ? Gravity.LEFT
                : xf > 0.5 ? Gravity.RIGHT
                : Gravity.CENTER_HORIZONTAL)
                | (yf < 0.5 ? Gravity.TOP
                : yf > 0.5 ? Gravity.BOTTOM
                : Gravity.CENTER_VERTICAL);
        final PercentFrameLayout.LayoutParams params = new PercentFrameLayout.LayoutParams((int) width, (int) height, gravity);
        final PercentLayoutHelper.PercentLayoutInfo info = params.getPercentLayoutInfo();
        // The margin is measured from the anchored edge. For example, xf 0.25 sets a 25% left
        // margin, and xf 0.8 sets a right margin of 1 - 0.8 = 0.2. At 0.5 no margin is set.
        Generics.with(xf, value -> {
            if (value < 0.5) {
                info.leftMarginPercent = value;
            } else if (value > 0.5) {
                info.rightMarginPercent = 1.0f - value;
            }
        });
        Generics.with(yf, value -> {
            if (value < 0.5) {
                info.topMarginPercent = value;
            } else if (value > 0.5) {
                info.bottomMarginPercent = 1.0f - value;
            }
        });
        out.setLayoutParams(params);

        // The view is returned before its image exists. When the binding notifies, the bitmap is
        // set through mainThreadExecutor.
        playerBinding.bitmapFor(overlay).notify(bitmapSupplier -> mainThreadExecutor.submit(
                () -> out.setImageBitmap(bitmapSupplier.get())
        ));

        return out;
    }

    @NonNull
    public Map<VMNClipOverlay, ImageView> getViews() {
        return views;
    }

    @Override
    public void close() {
        // Clears every child of the container.
        rootContainer.removeAllViews();
    }
}
