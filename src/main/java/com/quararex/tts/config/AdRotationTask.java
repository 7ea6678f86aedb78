/*
 * Rotates the ad in TtsLab every ten seconds on lab.handler. It advances lab.selectedIndex, loads
 * that ad's icon and sends it to labHandler as message 2. AdIconCallback sends a second message 2
 * if the icon arrives later.
 */
package com.quararex.tts.config;

import android.graphics.drawable.Drawable;
import android.os.Message;

import com.quararex.tts.utility.ImageLoader;
import com.quararex.tts.utility.TtsGlobals;

import org.json.JSONObject;

final class AdRotationTask implements Runnable {
	
	final TtsLab lab;
	AdRotationTask(TtsLab lab){
		this.lab = lab;
	}

	public final void run() {
		try {
			ImageLoader imageLoader = new ImageLoader();
			if (TtsGlobals.adArray.length() != 0) {
				lab.selectedIndex++;
				// Wraps back to zero past the end; e.g. with 3 ads, index 2 becomes 3, then 0.
				lab.selectedIndex = lab.selectedIndex % TtsGlobals.adArray.length();
				String log = "show AD index " + lab.selectedIndex;
				JSONObject info = TtsGlobals.adArray.getJSONObject(lab.selectedIndex);
				// The result is sent as is, null included.
				Drawable drawable = imageLoader.loadDrawable(info.getString("icon_url"), info.getString("name") + "_ad.png", new AdIconCallback(this));
				Message message = lab.labHandler.obtainMessage(2, drawable);
				lab.labHandler.sendMessage(message);
			} else {
				// With no ads, message 2 carries null and selectedIndex is left unchanged.
				Message message = lab.labHandler.obtainMessage(2, null);
				lab.labHandler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Reposted even if anything above throws, so rotation goes on.
			lab.handler.postDelayed(lab.adRunnable, 10000);
		}
	}
}
