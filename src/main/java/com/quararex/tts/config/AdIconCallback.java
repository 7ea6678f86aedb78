/*
 * Forwards an ad icon that ImageLoader delivers late to TtsLab's labHandler as message 2, the same
 * message AdRotationTask sends.
 */
package com.quararex.tts.config;

import android.graphics.drawable.Drawable;
import android.os.Message;

import com.quararex.tts.utility.ImageListener;

final class AdIconCallback implements ImageListener {
	final AdRotationTask task;

	AdIconCallback(AdRotationTask task) {
		this.task = task;
	}

	@Override
	public final void onImageLoaded(Drawable drawable, String url) {
		Message message = task.lab.labHandler.obtainMessage(2, drawable);
		task.lab.labHandler.sendMessage(message);
	}
}
