/*
 * Fetches a newer coop list for CoopLoader.checkCoopUpdate, replaces TtsGlobals.coopArray, saves
 * it as coop.json under ttsDir and then stores the new coopVersion.
 */
package com.quararex.tts.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.tts.util.FileUtil;
import com.quararex.tts.util.RecommendClient;
import com.quararex.tts.util.RecommendInfo;

import java.io.IOException;

import org.json.JSONArray;

final class CoopUpdateThread extends Thread {
    private final Context context;
    private final RecommendInfo info;
    
    CoopUpdateThread(Context context, RecommendInfo info) {
        this.context = context;
        this.info = info;
    }

    @Override public final void run() {
        // The instance is discarded; fetchCoopList below is called statically.
        new RecommendClient(context);
        // A failed fetch returns null: the loaded list stays, nothing is written and the version
        // stays unchanged.
        JSONArray fetched = RecommendClient.fetchCoopList(info.coopUrl);

        try {
            if (fetched != null) {
                TtsGlobals.coopArray = fetched;
                FileUtil.writeFile(TtsGlobals.ttsDir + "/coop.json", TtsGlobals.coopArray.toString());
                
                // Committed only after writeFile returns; if the write throws, coopArray already
                // holds the new list but the stored version stays old, so a later check fetches
                // again.
                SharedPreferences.Editor editor = CoopLoader.prefs.edit();
                editor.putInt("coopVersion", info.coopVersion);
                editor.commit();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
