/*
 * Logs a recommend tap tagged "lab" and shows the RecommendSDK ad list with TtsLab as the context.
 */
package com.quararex.tts.config;

import android.view.View;

import com.emar.escore.recommendwall.RecommendSDK;

final class LabRecommendClickListener implements View.OnClickListener {
	
		final TtsLab lab;
		LabRecommendClickListener(TtsLab lab){
			this.lab = lab;
		}
		public final void onClick(View v) {
			lab.stats.logEvent("ClickRecommend", "lab", 2);
			RecommendSDK.getInstance(lab).showAdlist();
		}
	}
