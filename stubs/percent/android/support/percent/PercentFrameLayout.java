/*
 * Stand-in for android.support.percent.PercentFrameLayout (support library "percent"), which no registry
 * here serves. A FrameLayout whose children may carry margins as percents of the layout's own size.
 */
package android.support.percent;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class PercentFrameLayout extends FrameLayout {
    public PercentFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getLayoutParams() instanceof LayoutParams) {
                final LayoutParams params = (LayoutParams) child.getLayoutParams();
                params.getPercentLayoutInfo().applyMargins(params, width, height);
            }
        }
        // FrameLayout measures and lays the children out with the margins just set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        private final PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo =
                new PercentLayoutHelper.PercentLayoutInfo();

        public LayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }

        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            return percentLayoutInfo;
        }
    }
}
