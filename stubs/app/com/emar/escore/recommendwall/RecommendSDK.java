package com.emar.escore.recommendwall;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the outside ad SDK's recommendation wall, which cannot be had here: showing the
 * wall only records the call in the log (tag "RecommendSDK"), so that a run can see it.
 */
public final class RecommendSDK {
    private final Context context;

    private RecommendSDK(Context context) {
        this.context = context;
    }

    public static RecommendSDK getInstance(Context context) {
        return new RecommendSDK(context);
    }

    public void showAdlist() {
        Log.i("RecommendSDK", "showAdlist for " + context.getPackageName());
    }
}
