/*
 * Dialog button handler for TtsAbout. It broadcasts the com.quararex.ttsservice.updatestart action
 * with no extras, then closes the dialog.
 */
package com.quararex.tts.config;

import android.content.DialogInterface;
import android.content.Intent;

final class UpdateStartListener implements android.content.DialogInterface.OnClickListener {

	final TtsAbout about;
	
	UpdateStartListener(TtsAbout about){
		this.about = about;
	}
	public final void onClick(DialogInterface dialog, int which) {
		
		Intent intent = new Intent();
		intent.setAction("com.quararex.ttsservice.updatestart");
		about.sendBroadcast(intent);
		dialog.dismiss();
	}
}
