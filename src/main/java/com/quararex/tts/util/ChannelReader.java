package com.quararex.tts.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class ChannelReader {
    private static ApplicationInfo appInfo = null;

    /**
     * The context must be an Activity, or the cast throws. Returns null if the channel meta-data
     * key is missing.
     */
    public static String getChannel(final Context context) {
        if (appInfo == null) {
            try {
                // 128 is PackageManager.GET_META_DATA, needed so that metaData gets filled in. The
                // result is cached for the whole process.
                appInfo = ((Activity) context).getPackageManager().getApplicationInfo(((Activity) context).getPackageName(), 128);
            } catch (final PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
        }

        if (appInfo != null) {
            final Bundle bunble = appInfo.metaData;
            if (bunble != null && bunble.containsKey("APPLICATION_CHANNEL")) {
                return bunble.getString("APPLICATION_CHANNEL");
            }
        }

        return null;
    }
}
