/*
 * Stateless static helpers. They read device resources and build info, look up child views, decode
 * an image from an HTTP response, and substitute placeholders in styled text. The private
 * constructor keeps the class from being instantiated.
 */
package com.quadafen.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.quadafen.functional.Optional;
import com.quadafen.net.HttpService;

import java.io.IOException;
import java.io.InputStream;

public class AndroidUtil {

    public static final String UNDEFINED = "undefined";
    public static final String NORMAL = "normal";
    public static final String LARGE = "large";
    public static final String X_LARGE = "x-large";
    public static final String SMALL = "small";

    private static final String TAG = AndroidUtil.class.getName();

    private AndroidUtil() {
    }

    /**
     * Looks up the platform's status_bar_height dimen by name; getIdentifier returns 0 when it is
     * absent, and the method then returns 0.
     */
    public static int getStatusBarHeight(Resources resources) {
        int result = 0;
        int resourceId = resources.getIdentifier(
                "status_bar_height", "dimen", "android"
        );
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static @NonNull
    <T extends View> Optional<T> findOptionalChild(@NonNull View base, int childId) {
        return Optional.ofNullable(base.findViewById(childId));
    }

    public static String getLayoutSize(Context context) {
        Resources resources = context.getResources();
        int screenLayout = resources.getConfiguration().screenLayout;
        // Masks screenLayout down to its size bits and maps them to a constant; any value that
        // matches no known size, including SIZE_UNDEFINED, gives UNDEFINED.
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ? X_LARGE : (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ? LARGE : (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL ? NORMAL : (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL ? SMALL : (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_UNDEFINED ? UNDEFINED: UNDEFINED;
    }

    public static boolean isKindle () {
        // The manufacturer must match exactly, and the model must either equal the full name or
        // start with "KF".
        return "Amazon".equals(Build.MANUFACTURER) && ("Kindle Fire".equals(Build.MODEL) || Build.MODEL.startsWith("KF"));
    }

    /**
     * Decodes at full resolution (inSampleSize 1) and returns null when BitmapFactory cannot
     * decode the data. The stream is closed even if decoding throws, and a failure to close is
     * ignored.
     */
    public static Bitmap getBitmap(HttpService.Request request) {
        Bitmap bitmap = null;
        InputStream responseStream = request.asInputStream();
        try {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inSampleSize = 1;

            bitmap = BitmapFactory.decodeStream(responseStream, null, bmOptions);
        } finally {
            try {
                responseStream.close();
            } catch (IOException e) {
                // swallow
            }

        }

        return bitmap;
    }

    /**
     * Each pass marks the first occurrence of every placeholder with a span keyed by that
     * placeholder string, then replaces the marked ranges. Spans keep their positions as earlier
     * replacements shift the text. For example, "Hi %n, %n" with ["%n"] and ["Bo"] gives "Hi Bo,
     * %n", then "Hi Bo, Bo", then stops. replacements is indexed like placeholders.
     */
    public static CharSequence replaceAll(CharSequence content, String[] placeholders, CharSequence[] replacements) {
        SpannableStringBuilder tb = new SpannableStringBuilder(content);
        while (true) {
            boolean patternsRemain = false;
            for (String placeholder : placeholders) {
                int where = TextUtils.indexOf(tb, placeholder);
                if (where >= 0) {
                    patternsRemain = true;
                    tb.setSpan(placeholder, where, where + placeholder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            if (!patternsRemain) {
                break;
            }
            for (int i = 0; i < placeholders.length; i++) {
                int start = tb.getSpanStart(placeholders[i]);
                int end = tb.getSpanEnd(placeholders[i]);
                // getSpanStart is -1 for a placeholder that has no span in the builder, so
                // placeholders not found are skipped.
                if (start >= 0) {
                    tb.replace(start, end, replacements[i]);
                }
            }
        }
        return tb;
    }

    /**
     * Rounds to a whole pixel and returns it as a float; for example, 10dp at density 1.5 gives
     * 15.0.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Rounds to a whole dp; for example, 25px at density 1.5 gives 16.67, which rounds to 17.0.
     */
    public static float pxToDp(Context context, float px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(px / displayMetrics.density);
    }
}
