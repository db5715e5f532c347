package com.quadafen.android.player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.quadafen.android.R;
import com.quadafen.log.PLog;
import com.quadafen.util.Utils;

/**
 * Container around a {@link android.view.SurfaceView} that applies letterbox padding so the video keeps its
 * aspect ratio.
 */
public class VideoSurfaceView extends RelativeLayout {

    /**
     * Used when either preferred dimension is zero, about 1.778.
     */
    public static final float DEFAULT_ASPECT_RATIO = (16f / 9);
    /**
     * Stands in for an UNSPECIFIED measure dimension so the ratio comparison in onMeasure still
     * works; the dimension then shrinks to the scaled size.
     */
    private static final float MAX_SIZE = 10e6f;
    final String TAG = Utils.generateTagFor(this);
    final SurfaceView surfaceView;
    private boolean keepAspectRatio = true;
    private float aspectRatio = DEFAULT_ASPECT_RATIO;
    private float preferredWidth;
    private float preferredHeight;
    private float leftLetterBox;
    private float topLetterBox;
    private float rightLetterBox;
    private float bottomLetterBox;

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The inner surface gets the same attributes and fills the padded content area, so the
        // padding alone sets the video rectangle.
        surfaceView = new SurfaceView(context, attrs, defStyleAttr);
        surfaceView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.setVisibility(VISIBLE);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.VideoSurfaceViewParams);
        for (int i = 0; i < attributes.getIndexCount(); i++) {
            if (attributes.getIndex(i) == R.styleable.VideoSurfaceViewParams_keep_aspect_ratio) {
                keepAspectRatio = attributes.getBoolean(i, true);
            }
        }
        // The typed array must be recycled after reading; keep_aspect_ratio defaults to true when
        // absent.
        attributes.recycle();
        addView(surfaceView);
    }

    public VideoSurfaceView(Context context) {
        this(context, null);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Updates {@link VideoSurfaceView} and requests layout to adjust {@link VideoSurfaceView} rendering size
     * according to {@link #keepAspectRatio}. If width or height is zero then {@link #DEFAULT_ASPECT_RATIO} will be
     * used
     *
     * @param width  video frame width
     * @param height video frame height
     */
    public void setPreferredSize(int width, int height) {
        PLog.d(TAG, String.format("Updating video actual size to (%d, %d)", width, height));
        preferredWidth = width;
        preferredHeight = height;
        // Example: 1280x720 gives 1.778. A zero width or height falls back to the default rather
        // than dividing by zero.
        aspectRatio = !(preferredWidth == 0 || preferredHeight == 0) ? preferredWidth / preferredHeight : DEFAULT_ASPECT_RATIO;
        // Layout is requested through the view's message queue, so it runs on the UI thread after
        // this call returns.
        post(this::requestLayout);
    }

    /**
     * Replace surface view behind this container by new surface view allocated on demand
     * When all work with surface will be completed, invoker should pass locked {@link SurfaceView} by invoking
     * {@link #unlockSurface(SurfaceView)} in order to properly release surface
     *
     * @return allocated and locked surface view
     */
    public SurfaceView lockSurface() {
        // The container's own surface is taken out here. onMeasure puts it back at index 0, behind
        // the surface handed out.
        removeView(surfaceView);
        SurfaceView view = new SurfaceView(getContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        view.setVisibility(VISIBLE);
        addView(view);
        return view;
    }

    /**
     * Removes given {@link SurfaceView} from view hierarchy
     *
     * @param view locked surface view
     */
    public void unlockSurface(SurfaceView view) {
        removeView(view);
    }

    /**
     * Returns preferred width of video frame as set by {@link #setPreferredSize(int, int)}
     * If video width is unknown yet, returns zero
     *
     * @return preferred width or zero
     */
    public float getPreferredWidth() {
        return preferredWidth;
    }

    /**
     * Returns preferred height of video frame as set by {@link #setPreferredSize(int, int)}
     * If video height is unknown yet, returns zero
     *
     * @return preferred height or zero
     */
    public float getPreferredHeight() {
        return preferredHeight;
    }

    /**
     * Gets surface holder which allows easy processing of {@link android.view.Surface} change events
     *
     * @return underlying surface's holder
     */
    public SurfaceHolder getHolder() {
        return surfaceView.getHolder();
    }

    public boolean willKeepAspectRatio() {
        return keepAspectRatio;
    }

    public float getLeftLetterBox() {
        return leftLetterBox;
    }

    public float getTopLetterBox() {
        return topLetterBox;
    }

    public float getRightLetterBox() {
        return rightLetterBox;
    }

    public float getBottomLetterBox() {
        return bottomLetterBox;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        PLog.d(TAG, "VideoAdView onMeasure start");
        // Restores the container's own surface as the first child after lockSurface removed it.
        // The in-layout variants avoid requesting another layout during measure.
        if (!(getChildAt(0).equals(surfaceView))) {
            PLog.d(TAG, "VideoAdView US getChildAt(0) != surfaceView.");
            removeViewInLayout(surfaceView);
            addViewInLayout(surfaceView, 0, surfaceView.getLayoutParams());
        }
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        float outerWidth = MeasureSpec.getSize(widthMeasureSpec);
        float outerHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (wMode == MeasureSpec.UNSPECIFIED) {
            outerWidth = MAX_SIZE;
        }
        if (hMode == MeasureSpec.UNSPECIFIED) {
            outerHeight = MAX_SIZE;
        }
        // Example: a 1080x1920 portrait box gives 0.5625, narrower than 16:9, so the first branch
        // fits the width.
        float outerAspectRatio = outerWidth / outerHeight;
        float scaledWidth;
        float scaledHeight;
        if (outerAspectRatio < aspectRatio) {
            scaledWidth = outerWidth;
            // Continuing the example: 1080 / 1.778 gives a height of 607.5.
            scaledHeight = scaledWidth * (1 / aspectRatio);
        } else if (outerAspectRatio > aspectRatio) {
            scaledHeight = outerHeight;
            scaledWidth = scaledHeight * aspectRatio;
        } else {
            scaledWidth = outerWidth;
            scaledHeight = outerHeight;
        }
        // A non-exact dimension shrinks to the video size, leaving no letterbox on that axis. An
        // exact one keeps its size and is letterboxed, unless the aspect ratio is not kept, in
        // which case the video is stretched to fill it.
        if (scaledWidth < outerWidth) {
            if (wMode != MeasureSpec.EXACTLY) {
                outerWidth = scaledWidth;
            } else if (!willKeepAspectRatio()) {
                scaledWidth = outerWidth;
            }
        }
        if (scaledHeight < outerHeight) {
            if (hMode != MeasureSpec.EXACTLY) {
                outerHeight = scaledHeight;
            } else if (!willKeepAspectRatio()) {
                scaledHeight = outerHeight;
            }
        }
        // Continuing the example with an exact 1920 height: (1920 - 607.5) / 2 = 656.25 on the top
        // and on the bottom.
        topLetterBox = bottomLetterBox = (outerHeight - scaledHeight) / 2;
        leftLetterBox = rightLetterBox = (outerWidth - scaledWidth) / 2;
        // Ceil on the leading sides and floor on the trailing ones turns 656.25 into 657 top and
        // 656 bottom. The two paddings together stay within one pixel of the gap.
        setPadding((int) Math.ceil(leftLetterBox), (int) Math.ceil(topLetterBox), (int) Math.floor(rightLetterBox), (int) Math.floor(bottomLetterBox));
        // The outer size is always passed down as EXACTLY, so the children measure into the padded
        // box.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) outerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) outerHeight, MeasureSpec.EXACTLY));
    }
}
