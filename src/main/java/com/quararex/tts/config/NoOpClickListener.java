package com.quararex.tts.config;

import android.content.DialogInterface;

/**
 * Simple OnClickListener helper class, implements no op.
 */
final class NoOpClickListener implements DialogInterface.OnClickListener {

	/**
	 * Kept only for the constructor signature; onClick does nothing.
	 */
	final TtsAbout about;
	
	NoOpClickListener(TtsAbout about){
		this.about = about;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
