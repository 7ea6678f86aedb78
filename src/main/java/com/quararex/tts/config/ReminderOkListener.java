package com.quararex.tts.config;

import android.content.DialogInterface;

/**
 * Dialog button that confirms leaving: closes the dialog and the welcome screen.
 */
final class ReminderOkListener implements android.content.DialogInterface.OnClickListener {

	final TtsWelcome activity;
	ReminderOkListener(TtsWelcome activity){
		this.activity = activity;
	}
	public final void onClick(DialogInterface dialog, int which) {
		// The dialog is dismissed before finish() so it does not outlive its activity's window.
		dialog.dismiss();
		activity.finish();
	}
}
