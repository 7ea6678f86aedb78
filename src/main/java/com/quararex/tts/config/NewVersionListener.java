/*
 * Dialog button handler for TtsAbout that looks up checkupdate_summary, stores it in
 * about.checkUpdateSummary and shows the new-version text there in red.
 */
package com.quararex.tts.config;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

import com.quararex.tts.service.R;

final class NewVersionListener implements android.content.DialogInterface.OnClickListener {

	final TtsAbout about;
	
	NewVersionListener(TtsAbout about){
		this.about = about;
	}
	public void onClick(DialogInterface dialog, int which) {
		
		about.checkUpdateSummary = (TextView) about.findViewById(R.id.checkupdate_summary);
		about.checkUpdateSummary.setTextColor(Color.RED);
		about.checkUpdateSummary.setText(R.string.new_version);
	}
}
