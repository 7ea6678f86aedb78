/*
 * Dialog button handler that stores RemindGuide as false in the activity's preferences. The value
 * is committed synchronously, then the dialog closes.
 */
package com.quararex.tts.config;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class RemindGuideListener implements android.content.DialogInterface.OnClickListener {

	final TtsConfigMain activity;
	RemindGuideListener(TtsConfigMain activity){
		this.activity = activity;
	}
	public final void onClick(DialogInterface dialog, int which) {
		
		SharedPreferences.Editor editor = activity.prefs.edit();
		editor.putBoolean("RemindGuide", false);
		editor.commit();
		dialog.dismiss();
		
	}
}
