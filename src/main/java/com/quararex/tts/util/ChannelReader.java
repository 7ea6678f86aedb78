/*
 * Looks up the APPLICATION_CHANNEL value in the app's manifest meta-data. The ApplicationInfo is
 * fetched once through the package manager and kept in a static field, so later calls only read
 * the cached Bundle.
 */
package com.quararex.tts.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class ChannelReader {
    private static ApplicationInfo appInfo = null;

    /**
     * The context is cast to Activity, so callers must pass one. Null comes back when the lookup
     * fails, there is no meta-data or the key is absent.
     */
    public static String getChannel(final Context context) {
        if (appInfo == null) {
            try {
                // GET_META_DATA is needed so that metaData gets filled in. The
                // result is cached for the whole process.
                appInfo = ((Activity) context).getPackageManager().getApplicationInfo(((Activity) context).getPackageName(), PackageManager.GET_META_DATA);
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // appInfo stays null after a failed lookup, so the next call tries again.
        if (appInfo != null) {
            final Bundle metaData = appInfo.metaData;
            if (metaData != null && metaData.containsKey("APPLICATION_CHANNEL")) {
                return metaData.getString("APPLICATION_CHANNEL");
            }
        }

        return null;
    }
}
