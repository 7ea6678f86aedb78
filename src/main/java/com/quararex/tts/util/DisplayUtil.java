/*
 * Reports the size and density of the default display, filling a static DisplayMetrics on the
 * first call and reusing it on later calls.
 */
package com.quararex.tts.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtil {
    private static DisplayMetrics metrics = null;

    public static String getScreenSize(final Context context) {
        if (metrics == null) {
            initMetrics(context);
        }

        // The shorter side comes first, so a 1920x1080 landscape reading yields "1080x1920" in
        // either orientation.
        final int width = Math.min(metrics.widthPixels, metrics.heightPixels);
        final int height = Math.max(metrics.widthPixels, metrics.heightPixels);
        return String.format("%dx%d", width, height);
    }

    public static int getDensityDpi(final Context context) {
        if (metrics == null) {
            initMetrics(context);
        }
        return metrics.densityDpi;
    }

    /**
     * The context must be an Activity for the window manager cast.
     */
    private static void initMetrics(final Context context) {
        metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }
}
