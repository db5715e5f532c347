/*
 * Stand-in for android.support.percent.PercentLayoutHelper (support library "percent"), which no registry
 * here serves. Only what this project calls: the percent margins a PercentFrameLayout child carries.
 */
package android.support.percent;

import android.view.ViewGroup;

public class PercentLayoutHelper {
    private PercentLayoutHelper() {}

    /** Margins as fractions of the parent's size; -1 when unset. */
    public static class PercentLayoutInfo {
        public float leftMarginPercent = -1f;
        public float topMarginPercent = -1f;
        public float rightMarginPercent = -1f;
        public float bottomMarginPercent = -1f;

        /** Sets each margin that has a percent from the parent's width (left/right) or height (top/bottom). */
        void applyMargins(ViewGroup.MarginLayoutParams params, int parentWidth, int parentHeight) {
            if (leftMarginPercent >= 0) params.leftMargin = Math.round(leftMarginPercent * parentWidth);
            if (topMarginPercent >= 0) params.topMargin = Math.round(topMarginPercent * parentHeight);
            if (rightMarginPercent >= 0) params.rightMargin = Math.round(rightMarginPercent * parentWidth);
            if (bottomMarginPercent >= 0) params.bottomMargin = Math.round(bottomMarginPercent * parentHeight);
        }
    }
}
