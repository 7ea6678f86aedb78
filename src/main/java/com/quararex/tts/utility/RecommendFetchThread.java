/*
 * Worker thread that builds TtsGlobals.recommendArray from a RecommendInfo's JSON source and saves
 * it as recommend.json under TtsGlobals.ttsDir.
 */
package com.quararex.tts.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.tts.util.FileUtil;
import com.quararex.tts.util.RecommendClient;
import com.quararex.tts.util.RecommendInfo;

import java.io.IOException;

final class RecommendFetchThread extends Thread {

    private final Context context;
    private final RecommendInfo recommendInfo;

    RecommendFetchThread(Context pContext, RecommendInfo info) {
        context = pContext;
        recommendInfo = info;
    }

    @Override
    public final void run() {
        new RecommendClient(context);
        TtsGlobals.recommendArray = RecommendClient.buildJsonArray(recommendInfo.jsonSource);
        try {
				FileUtil.writeFile(TtsGlobals.ttsDir + "/recommend.json", TtsGlobals.recommendArray.toString());
			
			// The version is stored only after the file write succeeds, so after an IOException it
			// stays old and the next RecommendChecker call fetches again; prefs must already be
			// set by RecommendChecker.
			SharedPreferences.Editor editor = RecommendChecker.prefs.edit();

			editor.putInt("recommendVersion",recommendInfo.version);

			editor.commit(); 

          } catch(IOException e) {
        	  e.printStackTrace();
          }
    }
}
