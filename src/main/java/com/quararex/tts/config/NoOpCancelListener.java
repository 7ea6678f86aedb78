package com.quararex.tts.config;

import android.content.DialogInterface;

/**
 * Simple OnClickListener helper class, implements no op.
 */
final class NoOpCancelListener implements DialogInterface.OnClickListener {

	/**
	 * Kept only for the constructor signature; onClick does nothing.
	 */
	final TtsAbout about;
	
	NoOpCancelListener(TtsAbout about){
		this.about = about;
	}
	
	public void onClick(DialogInterface dialog, int which) {

	}
}
