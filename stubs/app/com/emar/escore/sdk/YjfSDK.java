package com.emar.escore.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the outside ad SDK's entry point, which cannot be had here: it only records the
 * set-up call in the log (tag "YjfSDK"), so that a run can see it.
 */
public final class YjfSDK {
    private static YjfSDK instance = null;
    private final Context context;

    private YjfSDK(Context context) {
        this.context = context;
    }

    public static synchronized YjfSDK getInstance(Context context, Object listener) {
        if (instance == null) {
            instance = new YjfSDK(context.getApplicationContext());
        }
        return instance;
    }

    public void initInstance(String appId, String appKey, String developerId, String sdkVersion) {
        Log.i("YjfSDK", "initInstance " + appId + " " + appKey + " " + developerId + " " + sdkVersion + " for " + context.getPackageName());
    }
}
