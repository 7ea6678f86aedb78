/*
 * Holds process-wide static state for the app: file paths under a snda/tts directory on external
 * storage, cached JSON arrays, plain monitor objects, a few mode and state fields, and a
 * notification helper. The fields are public and static, and the non-final ones have no
 * synchronization of their own. Coordination relies on callers synchronizing on the lock objects.
 */
package com.quararex.tts.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Environment;

import com.quararex.tts.service.R;

import java.util.HashMap;

import org.json.JSONArray;

public final class TtsGlobals {
    public static boolean initialized = false;
    /**
     * Resolved once, when the class loads, from the external storage root at that moment; every
     * path below derives from it.
     */
    public static final String appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/snda";
    public static final String ttsDir = appDir + "/tts";
    public static final String frdFile = ttsDir + "/SndaTtsData.frd";
    public static final String bkdFile = ttsDir + "/SndaTtsData.bkd";
    public static final String eresFile = ttsDir + "/SndaTtsData.eres";
    public static final String memFile = ttsDir + "/SndaTtsData.mem";
    
    public static final String shareImagePath = ttsDir + "/share.jpg";
    public static final String coopJsonPath = ttsDir + "/coop.json";
    public static final String recommendJsonPath = ttsDir + "/recommend.json";
    public static final String adJsonPath = ttsDir + "/ad.json";
    
    /**
     * Unsynchronized shared map of package names to their permission entries. Callers coordinate
     * access themselves.
     */
    public static HashMap<String, RangeInfo> cache = new HashMap<String, RangeInfo>();
    public static JSONArray coopArray = null;
    public static JSONArray recommendArray = null;
    public static JSONArray adArray = null;
    public static boolean ready=false;
    
    public static Object coopLock = new Object();
    public static Object recommendLock = new Object();
    public static Object adLock = new Object();
    public static Object playLock = new Object();
    /**
     * PlayPeriodScheduler holds dbLock around each open, query and close of its database, so those
     * sequences never interleave across threads.
     */
    public static Object dbLock = new Object();
    public static Object resourceLock = new Object();
    
    public static String unsetValue = "9999";
    public static int playMode = 1;
    public static int state = 0;
    /** The app's channel, from the manifest's APPLICATION_CHANNEL once the welcome screen reads it. */
    public static String channel = null;
    

    /**
     * Posts an auto-cancelling notification with the app icon and ticker text; tapping it sends
     * pIntent. Posting again with the same id replaces the earlier notification instead of adding
     * another one.
     */
    public static void showNotification(Context context, String topMsg, String titleMsg,
            String txtMsg, PendingIntent pIntent, int id) {
        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = new Notification();
        notice.icon = R.drawable.icon;
        notice.tickerText = topMsg;
        notice.flags = Notification.FLAG_AUTO_CANCEL;
        notice.setLatestEventInfo(context, titleMsg, txtMsg, pIntent);
        mgr.notify(id, notice);
    }
    
    /**
     * Shared boxed constants. Integer.valueOf already returns cached instances for small values,
     * so these are the same objects that boxing elsewhere produces.
     */
    public static final Integer integerZero = Integer.valueOf(0);
    public static final Integer integerOne = Integer.valueOf(1);
    
    
}
