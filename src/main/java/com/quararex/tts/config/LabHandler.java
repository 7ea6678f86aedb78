/*
 * Applies background results to TtsLab's views on the thread that created this handler: what 1
 * fills the four hot-word labels from lab.hotWords, and what 2 swaps the advert image.
 */
package com.quararex.tts.config;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.quararex.tts.service.R;

import org.json.JSONException;

final class LabHandler extends Handler {
	final TtsLab lab;

	LabHandler(TtsLab lab) {
		this.lab = lab;
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (lab.hotWords != null) {
				// Titles are read in order from 0 to 3. With fewer than four entries,
				// getJSONObject throws at the first missing one, so the earlier labels keep their
				// new text and the later ones stay as they were.
				try {
					// Set hot words
					lab.hotWordView1.setText(lab.hotWords.getJSONObject(0)
							.getString("title"));
					lab.hotWordView1.getPaint().setFlags(
							Paint.UNDERLINE_TEXT_FLAG);
					lab.hotWordView2.setText(lab.hotWords.getJSONObject(1)
							.getString("title"));
					lab.hotWordView2.getPaint().setFlags(
							Paint.UNDERLINE_TEXT_FLAG);
					lab.hotWordView3.setText(lab.hotWords.getJSONObject(2)
							.getString("title"));
					lab.hotWordView3.getPaint().setFlags(
							Paint.UNDERLINE_TEXT_FLAG);
					lab.hotWordView4.setText(lab.hotWords.getJSONObject(3)
							.getString("title"));
					lab.hotWordView4.getPaint().setFlags(
							Paint.UNDERLINE_TEXT_FLAG);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case 2: { // Ad image update.
			if (lab.adImage != null) {
				// A null payload falls back to the bundled advert drawable.
				if (msg.obj == null) {
					lab.adImage.setImageResource(R.drawable.ttslab_ad);
				} else {
					lab.adImage.setImageDrawable((Drawable) msg.obj);
				}
			}
		}
		}
	}
}
