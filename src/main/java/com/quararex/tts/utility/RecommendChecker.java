/*
 * Starts a RecommendFetchThread when a RecommendInfo is newer than the saved recommendVersion; the
 * thread records that version through prefs.
 */
package com.quararex.tts.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.tts.util.RecommendInfo;

public final class RecommendChecker {

	/**
	 * Assigned by startRecommendIfNewer, before RecommendFetchThread runs.
	 */
	static SharedPreferences prefs=null;
  public static void startRecommendIfNewer(Context context,RecommendInfo info) {
    prefs = context.getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE);
    synchronized(TtsGlobals.adLock) {
      // A missing stored version reads as -1, so any info.version of 0 or more starts a fetch,
      // while -1 never does.
      if(info.version != -1&&info.version>prefs.getInt("recommendVersion", -1)) {
        new RecommendFetchThread(context, info).start();
      }
    }
  }
}
