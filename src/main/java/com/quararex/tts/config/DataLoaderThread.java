package com.quararex.tts.config;

import android.os.Message;

import com.quararex.tts.util.RecommendClient;

/**
 * Fetches hot words off the main thread and then signals LabHandler with what=1.
 */
final class DataLoaderThread extends Thread {
	final TtsLab lab;

	DataLoaderThread(TtsLab lab) {
		this.lab = lab;
	}

	public final void run() {
		// Load coop data here
		lab.collaborators = RecommendClient.fetchHotWords();
		Message msg = Message.obtain();
		msg.what = 1;
		lab.labHandler.sendMessage(msg);
	}
}
