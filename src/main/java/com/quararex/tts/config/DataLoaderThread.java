package com.quararex.tts.config;

import android.os.Message;

import com.quararex.tts.util.RecommendClient;

import org.json.JSONArray;

/**
 * Fetches hot words off the main thread and then signals LabHandler with what=1.
 */
final class DataLoaderThread extends Thread {
	final TtsLab lab;

	DataLoaderThread(TtsLab lab) {
		this.lab = lab;
	}

	public final void run() {
		// Load coop data here; a failed fetch keeps the empty list, so a tap on a word does nothing
		JSONArray words = RecommendClient.fetchHotWords();
		if (words != null) lab.hotWords = words;
		Message msg = Message.obtain();
		msg.what = 1;
		lab.labHandler.sendMessage(msg);
	}
}
