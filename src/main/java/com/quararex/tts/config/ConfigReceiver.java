/*
 * Listens for broadcasts on behalf of TtsConfigMain. An install notice reloads preferences and may
 * start a pending voice trial. TtsService status updates set the try-voice button's label and the
 * tryingVoice flag.
 */
package com.quararex.tts.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quararex.tts.service.R;
import com.quararex.tts.service.TtsConstants;

final class ConfigReceiver extends BroadcastReceiver{
	final TtsConfigMain activity;
	ConfigReceiver(TtsConfigMain activity){
		this.activity = activity;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.quararex.message.installok")) {
			// Preferences are reloaded first, so tryVoice below runs on the freshly loaded state.
			activity.loadPreferences();
			// Only when an install notice is pending does it try the voice, and the notice is then
			// cleared.
			if (activity.pendingInstallNotice) {
				activity.tryVoice();
				activity.pendingInstallNotice = false;
			}
		}
		if (intent
				.getAction()
				.equals("TtsService")) {
			String status = intent.getStringExtra("type");
			String flag = "Broadcast: " + status;
			// Only speakBeginStatus counts as speaking; every other status resets the button to
			// its try label and clears tryingVoice.
			if (status.equals(TtsConstants.speakBeginStatus)) {
				activity.tryVoiceButton
						.setText(activity.getString(R.string.stoptry));
				activity.tryingVoice = true;
			} else {
				activity.tryVoiceButton
						.setText(activity.getString(R.string.tryvoice));
				activity.tryingVoice = false;
			}
		}
	}

}
