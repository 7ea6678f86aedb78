package com.quararex.tts.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.quararex.tts.utility.TtsGlobals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The client of the app's own server: the version check and its update callback, the lists of the
 * lab screen, the permission table, usage events and the first-install user info. The context
 * given last is kept for the static calls.
 */
public final class RecommendClient {
    static final String SERVER = "http://speech.example/tts/";
    /**
     * This is static so the static calls can reach it; each new client replaces it, and those
     * calls need a client made first.
     */
    private static Context context = null;
    private RecommendInfo versionInfo = null;

    public RecommendClient(Context context) {
        RecommendClient.context = context;
    }

    /**
     * Keeps one usage event, type 1 for a page shown and 2 for a click, in the local log of its
     * type; repeats on one day are counted in one entry.
     */
    public void logEvent(String name, String detail, int type) {
        // getDeviceId and getSubscriberId need READ_PHONE_STATE and throw SecurityException
        // without it.
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // There is one log file per type, so page views go to record1.json and clicks to
        // record2.json under the TTS folder.
        JsonRecords.appendRecord(TtsGlobals.ttsDir + "/record" + type + ".json", name, detail,
                context.getPackageName(), phone.getSubscriberId(), phone.getDeviceId(), versionCode());
    }

    public void record(String name, String detail, int type) {
        logEvent(name, detail, type);
    }

    /** The device and app facts as name/value pairs; the context must be an Activity. */
    public List buildUserInfo() {
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        List pairs = new ArrayList();
        pairs.add(new BasicNameValuePair("app", context.getPackageName()));
        pairs.add(new BasicNameValuePair("version_code", String.valueOf(versionCode())));
        pairs.add(new BasicNameValuePair("channel", ChannelReader.getChannel(context)));
        pairs.add(new BasicNameValuePair("screen", DisplayUtil.getScreenSize(context)));
        pairs.add(new BasicNameValuePair("dpi", String.valueOf(DisplayUtil.getDensityDpi(context))));
        pairs.add(new BasicNameValuePair("model", Build.MODEL));
        pairs.add(new BasicNameValuePair("os", Build.VERSION.RELEASE));
        pairs.add(new BasicNameValuePair("imei", phone.getDeviceId()));
        pairs.add(new BasicNameValuePair("imsi", phone.getSubscriberId()));
        return pairs;
    }

    /** Posts the user info to the server in the background. */
    public void sendUserInfo(final List userInfo) {
        new Thread() {
            @Override
            public void run() {
                // The answer and any failure are dropped.
                HttpManager.post(SERVER + "userinfo", userInfo);
            }
        }.start();
    }

    /** Asks the server for its version answer; blocks, and returns null on failure. */
    public RecommendInfo fetchVersionInfo() {
        return parseInfo(get(SERVER + "version"));
    }

    public void setVersionInfo(RecommendInfo info) {
        versionInfo = info;
    }

    /** Asks for the version answer in the background and hands it to the callback. */
    public void checkUpdate(final UpdateCallback callback) {
        new Thread() {
            @Override
            public void run() {
                RecommendInfo info = fetchVersionInfo();
                // The callback runs on this worker thread, and not at all when no answer could be
                // had.
                if (info != null) {
                    callback.onUpdateAvailable(info);
                }
            }
        }.start();
    }

    /** The hot words of the lab screen, items with "title" and "url"; null on failure. */
    public static JSONArray fetchHotWords() {
        return buildArray(get(SERVER + "hotwords"));
    }

    /** Asks for a newer permission table for this app; null when refused or on failure. */
    public static RecommendInfo getPermissionInfo() {
        // A client must be made first, because the package name comes from the kept context.
        return parseInfo(get(SERVER + "permission?package=" + context.getPackageName()));
    }

    public static JSONArray fetchCoopList(String url) {
        return buildArray(get(url));
    }

    public static JSONArray fetchAdList(String url) {
        return buildArray(get(url));
    }

    /** The recommendation list from the version answer; empty when there is none. */
    public static JSONArray buildJsonArray(String jsonSource) {
        JSONArray array = buildArray(jsonSource);
        // This never returns null, so callers can iterate without a check.
        return array == null ? new JSONArray() : array;
    }

    private static JSONArray buildArray(String source) {
        try {
            return new JSONArray(source);
        } catch (Exception e) {
            // Any exception, bad JSON included, gives null.
            return null;
        }
    }

    private static RecommendInfo parseInfo(String source) {
        if (source == null) {
            return null;
        }
        try {
            JSONObject answer = new JSONObject(source);
            RecommendInfo info = new RecommendInfo();
            // Missing numbers default to -1 and missing strings to null, so callers can tell an
            // absent value from zero or empty.
            info.version = answer.optInt("version", -1);
            info.url = answer.optString("url", null);
            info.description = answer.optString("description", null);
            info.permissionVersion = answer.optInt("permissionVersion", -1);
            JSONObject levels = answer.optJSONObject("levels");
            if (levels != null) {
                for (Iterator<String> names = levels.keys(); names.hasNext();) {
                    String name = names.next();
                    // getInt throws on a level that is not a number, and the whole answer is then
                    // dropped as null.
                    info.levels.put(name, levels.getInt(name));
                }
            }
            info.adVersion = answer.optInt("adVersion", -1);
            info.adUrl = answer.optString("adUrl", null);
            info.coopVersion = answer.optInt("coopVersion", -1);
            info.coopUrl = answer.optString("coopUrl", null);
            if (answer.has("recommend")) {
                // Kept as raw text for buildJsonArray to parse later.
                info.jsonSource = answer.get("recommend").toString();
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** The body of a GET answered with 200, or null. */
    private static String get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Short timeouts: a slow server yields null after about 5 s per step rather than
            // holding the thread.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status but 200 gives null without the body being read.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static int versionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // The version is 0 when it cannot be read, and it is logged and sent as 0.
            return 0;
        }
    }
}
