package com.quararex.tts.config;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;

import org.json.JSONException;

/**
 * Fourth hot word: highlights its own text, then opens the url of hotWords entry 3.
 */
final class HotWord4ClickListener implements OnClickListener {
	final TtsLab lab;

	HotWord4ClickListener(TtsLab lab) {
		this.lab = lab;
	}

	public final void onClick(View v) {
		try {
			lab.stats.record("ClickHotWord", "index=" + 4, 2);
			SpannableString ss = new SpannableString(lab.hotWordView4
					.getText());
			BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(
					Color.rgb(0xAF, 0xCC, 0xEE));
			ss.setSpan(backgroundColorSpan, 0, ss.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			lab.hotWordView4.setText(ss);
			// hotWords is empty until the fetch finishes; a click before then throws
			// JSONException, so the catch skips the launch.
			Uri uri = Uri.parse(lab.hotWords.getJSONObject(3).getString(
					"url"));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			lab.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
