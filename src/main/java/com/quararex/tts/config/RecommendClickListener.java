/*
 * Logs a recommend tap tagged "config" through activity.statsLogger and opens the RecommendSDK ad
 * list with TtsConfigMain as the context.
 */
package com.quararex.tts.config;

import android.view.View;

import com.emar.escore.recommendwall.RecommendSDK;

final class RecommendClickListener implements View.OnClickListener {
		
		final TtsConfigMain activity;
		RecommendClickListener(TtsConfigMain activity){
			this.activity = activity;
		}
		public final void onClick(View v) {
			
			activity.statsLogger.logEvent("ClickRecommend", "config", 2);
	
			RecommendSDK.getInstance(activity).showAdlist();
		}

	}
