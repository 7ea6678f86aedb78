/*
 * Seeds and loads the JSON list of ad entries kept in TtsGlobals.adArray. When no adVersion is
 * stored, initAd copies the bundled raw resource into app storage and records version 0. It then
 * parses that file into adArray. checkAdUpdate compares a server-supplied version with the stored
 * one and, when the server's is newer, starts an AdUpdateThread, which commits through the same
 * static prefs field. Both methods hold TtsGlobals.playLock while they read or decide on the
 * version.
 */
package com.quararex.tts.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.tts.service.R;
import com.quararex.tts.util.FileUtil;
import com.quararex.tts.util.RecommendInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;

public final class AdLoader {
    /**
     * Shared with AdUpdateThread, which commits the new version through it; checkAdUpdate assigns
     * it before it can start that thread.
     */
    static SharedPreferences prefs = null;
    
    public static void initAd(Context context) {
        prefs = context.getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE);
        
        // -1 when nothing has been stored yet, which selects the first-run copy below.
        int adVersion = prefs.getInt("adVersion", -1);
        // Starts empty, so a failed read below leaves an empty list.
        TtsGlobals.adArray = new JSONArray();
        
        synchronized (TtsGlobals.playLock) {
            if (adVersion < 0) {
                try {
                    File appDir = new File(TtsGlobals.appDir);
                    // mkdir creates a single directory without parents, so each level is created
                    // on its own.
                    if (!appDir.exists()) {
                        appDir.mkdir();
                    }
                    
                    File ttsDir = new File(TtsGlobals.ttsDir);
                    if (!ttsDir.exists()) {
                        ttsDir.mkdir();
                    }
                    
                    FileOutputStream out = new FileOutputStream(TtsGlobals.adJsonPath);
                    
                    InputStream in = context.getResources().openRawResource(R.raw.ad);
                    byte[] buffer = new byte[1024];
                    
                    int length = 0;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                        out.flush();
                    }
                    
                    in.close();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // Version 0 is committed even when the copy above threw, so this branch runs once
                // for a given set of stored preferences.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("adVersion", 0);
                editor.commit();
            }
            
            
            try {
                String content = FileUtil.readFile(TtsGlobals.adJsonPath);
                TtsGlobals.adArray = new JSONArray(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    
    /**
     * Only the comparison runs on the caller's thread; the download and the write happen on the
     * new AdUpdateThread. Example: stored 0 and server 2 starts an update, while stored 3 and
     * server 2 does nothing.
     */
    public static void checkAdUpdate(Context context, RecommendInfo info) {
        prefs = context.getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE);
        synchronized(TtsGlobals.playLock) {
            // A server version of -1 means there is no ad information. An update is started only
            // for a strictly newer version.
            if ((info.adVersion != -1) && (info.adVersion > prefs.getInt("adVersion", -1))) {
                new AdUpdateThread(context, info).start();
            }
        }
    }
}
