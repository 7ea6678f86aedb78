/*
 * Shows the static user-guide layout and nothing else; it has no handlers or state.
 */
package com.quararex.tts.config;

import android.app.Activity;
import android.os.Bundle;

import com.quararex.tts.service.R;

public class TtsGuide extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_guide);
	}
}
