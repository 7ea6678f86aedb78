/*
 * Tap handler for TtsLab's second hot-word view. It follows the first listener's steps with view 2
 * and hot word entry 1.
 */
package com.quararex.tts.config;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;

import org.json.JSONException;

/**
 * Highlights the second hot word and opens hot word 1's URL.
 */
final class SecondHotWordClickListener implements View.OnClickListener {
	final TtsLab lab;
	SecondHotWordClickListener(TtsLab lab){
		this.lab = lab;
	}
	public final void onClick(View v) {
		try {
			lab.stats.logEvent("ClickHotWord", "index=2", 2);
			// Copying the text into a SpannableString lets the highlight span cover its full
			// length before it is set back.
			SpannableString sp = new SpannableString(lab.hotWordView2.getText());
			sp.setSpan(new BackgroundColorSpan(Color.rgb(0xAF, 0xCC, 0xEE)), 0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			lab.hotWordView2.setText(sp);
			// If hotWords has fewer than two entries or lacks a url, the JSONException is caught
			// after the highlight is already shown.
			Uri uri = Uri.parse(lab.hotWords.getJSONObject(1).getString("url"));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			lab.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
