/*
 * Fetches a newer ad list for AdLoader.checkAdUpdate, replaces TtsGlobals.adArray, saves it as
 * ad.json under ttsDir and then stores the new adVersion.
 */
package com.quararex.tts.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.tts.util.FileUtil;
import com.quararex.tts.util.RecommendClient;
import com.quararex.tts.util.RecommendInfo;

import java.io.IOException;

import org.json.JSONArray;

final class AdUpdateThread extends Thread {
    private final Context context;
    private final RecommendInfo info;
    
    AdUpdateThread(Context context, RecommendInfo info) {
        this.context = context;
        this.info = info;
    }

    @Override public final void run() {
        // The instance is discarded; fetchAdList below is called statically.
        new RecommendClient(context);
        // A failed fetch returns null: the loaded list stays, nothing is written and the version
        // stays unchanged.
        JSONArray fetched = RecommendClient.fetchAdList(info.adUrl);

        try {
            if (fetched != null) {
                TtsGlobals.adArray = fetched;
                FileUtil.writeFile(TtsGlobals.ttsDir + "/ad.json", TtsGlobals.adArray.toString());
                
                // The version is committed only after writeFile returns; if the write throws,
                // adArray already holds the new list but the stored version stays old, so a later
                // check fetches again.
                SharedPreferences.Editor editor = AdLoader.prefs.edit();
                editor.putInt("adVersion", info.adVersion);
                editor.commit();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
