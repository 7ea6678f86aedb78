/*
 * Dialog button handler for TtsConfigMain whose only effect is closing the dialog it was clicked
 * in.
 */
package com.quararex.tts.config;

import android.content.DialogInterface;

final class DismissListener implements android.content.DialogInterface.OnClickListener {

	final TtsConfigMain activity;
	DismissListener(TtsConfigMain activity){
		this.activity = activity;
	}
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
