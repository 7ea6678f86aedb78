/*
 * Runs on the thread that builds the About screen and turns the result code in msg.what into a
 * dialog after dismissing the progress spinner. Codes 0, 1 and 2 show their dialog only while
 * TtsGlobals.initialized is true.
 */
package com.quararex.tts.config;

import android.os.Handler;
import android.os.Message;

import com.quararex.tts.utility.TtsGlobals;

final class AboutHandler extends Handler {
	final TtsAbout about;

	AboutHandler(TtsAbout about) {
		this.about = about;
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0: // new version available
			if (TtsGlobals.initialized == true) {
				about.progressDialog.dismiss();
				TtsAbout.showUpdateDialog(about);
			}
			break;
		case 1: // no update
			if (TtsGlobals.initialized == true) {
				about.progressDialog.dismiss();
				TtsAbout.showNoUpdateDialog(about);
			}
			break;
		case 2: // no network
			if (TtsGlobals.initialized == true) {
				about.progressDialog.dismiss();
				TtsAbout.showNoNetworkDialog(about);
			}
			break;
		// Any other code only dismisses the spinner, without checking the flag.
		default:
			about.progressDialog.dismiss();
			break;
		}
	}
}
