package com.quararex.tts.config;

import android.content.DialogInterface;

/**
 * Dialog button that stays on the welcome screen: only closes the dialog.
 */
final class ReminderCancelListener implements android.content.DialogInterface.OnClickListener {

	final TtsWelcome activity;
	ReminderCancelListener(TtsWelcome activity){
		this.activity = activity;
	}
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
