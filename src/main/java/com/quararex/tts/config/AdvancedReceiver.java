/*
 * Listens for two broadcasts on behalf of TtsAdvanced. An install notice marks the install and
 * replays a voice trial that was waiting for it. TtsService status updates switch the try button's
 * label and the isSpeaking flag between speaking and stopped.
 */
package com.quararex.tts.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quararex.tts.service.R;
import com.quararex.tts.service.TtsConstants;

final class AdvancedReceiver extends BroadcastReceiver{

	final TtsAdvanced activity;
	AdvancedReceiver(TtsAdvanced activity){
		this.activity = activity;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.quararex.message.installok")) {
			TtsAdvanced.markInstalled(activity);
			// tryVoice runs before the waiting flag is cleared, so a pending trial fires once.
			if (activity.waitingForInstall) {
				activity.tryVoice();
				TtsAdvanced.clearWaitingForInstall(activity);
			}
		}
		if (intent
				.getAction()
				.equals("TtsService")) {
			String status = intent.getStringExtra("type");
			String flag = "Broadcast: " + status;
			// Any status other than speakBeginStatus counts as stopped.
			if (status.equals(TtsConstants.speakBeginStatus)) {
				activity.tryButton.setText(activity.getString(R.string.stoptry));
				activity.isSpeaking = true;
			} else {
				activity.tryButton.setText(activity.getString(R.string.tryvoice));
				activity.isSpeaking = false;
			}
		}
	}

}
