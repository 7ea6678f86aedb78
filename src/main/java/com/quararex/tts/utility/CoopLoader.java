/*
 * Seeds and loads the JSON list of coop entries kept in TtsGlobals.coopArray. When the stored
 * coopVersion is -1 or 0, initCoop copies the bundled raw resource into app storage and stamps
 * version 1. It then parses that file into coopArray. checkCoopUpdate compares a server-supplied
 * version with the stored one and, when the server's is newer, starts a CoopUpdateThread. That
 * thread commits through the same static prefs field. Both methods hold TtsGlobals.recommendLock.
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

public final class CoopLoader {
    /**
     * Shared with CoopUpdateThread, which commits the new version through it; checkCoopUpdate
     * assigns it before starting that thread.
     */
    static SharedPreferences prefs = null;
    
    public static void initCoop(Context context) {
        prefs = context.getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE);
        
        int coopVersion = prefs.getInt("coopVersion", -1);
        TtsGlobals.coopArray = new JSONArray();
        
        synchronized (TtsGlobals.recommendLock) {
            // Unlike the ad loader, a stored 0 also triggers the copy. Example: stored -1 or 0
            // copies and becomes 1; stored 1 or higher skips to the read.
            if (coopVersion <= 0) {
                try {
                    File appDir = new File(TtsGlobals.appDir);
                    if (!appDir.exists()) {
                        appDir.mkdir();
                    }
                    
                    File ttsDir = new File(TtsGlobals.ttsDir);
                    // mkdir creates a single directory without parents, so each level is created
                    // on its own.
                    if (!ttsDir.exists()) {
                        ttsDir.mkdir();
                    }
                    
                    FileOutputStream out = new FileOutputStream(TtsGlobals.coopJsonPath);
                    
                    InputStream in = context.getResources().openRawResource(R.raw.coop);
                    try {
                        byte[] buffer = new byte[1024];
                        
                        int length = 0;
                        while ((length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                            out.flush();
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                SharedPreferences.Editor editor = prefs.edit();
                // Version 1 is committed even when the copy threw, so the copy is not repeated on
                // the next start.
                editor.putInt("coopVersion", 1);
                editor.commit();
            }
            
            
            try {
                String content = FileUtil.readFile(TtsGlobals.coopJsonPath);
                // coopArray was reset to empty above, so a failed read or parse leaves an empty
                // list.
                TtsGlobals.coopArray = new JSONArray(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    
    
    /**
     * Only the comparison runs on the caller's thread. Example: stored 1 and server 3 starts an
     * update; stored 1 and server 1 does not.
     */
    public static void checkCoopUpdate(Context context, RecommendInfo info) {
        prefs = context.getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE);
        synchronized(TtsGlobals.recommendLock) {
            // A server version of -1 means there is no coop information. An update is started only
            // for a strictly newer version.
            if ((info.coopVersion != -1) && (info.coopVersion > prefs.getInt("coopVersion", -1))) {
                new CoopUpdateThread(context, info).start();
            }
        }
    }
}
