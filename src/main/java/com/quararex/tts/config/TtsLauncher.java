/*
 * Entry activity that opens TtsConfig on the lab tab (type 0) and finishes at once, leaving itself
 * off the back stack.
 */
package com.quararex.tts.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TtsLauncher extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, TtsConfig.class);
		intent.putExtra("type", 0);
		startActivity(intent);
		finish();
	}
}
