package com.quararex.tts.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.tts.util.RecommendInfo;

public final class RecommendChecker {

	/**
	 * This must be assigned before startRecommendIfNewer or RecommendFetchThread runs, because
	 * both read it without a null check.
	 */
	static SharedPreferences prefs=null;
  public static void startRecommendIfNewer(Context context,RecommendInfo info) {
    synchronized(TtsGlobals.adLock) {
      // A version of -1 means nothing is offered. A fetch starts only when the version is above
      // the one last saved.
      if(info.version != -1&&info.version>prefs.getInt("recommendVersion", -1)) {
        new RecommendFetchThread(context, info).start();
      }
    }
  }
}
