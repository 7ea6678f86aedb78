/*
 * Shows the lab page: a recommend image, a rotating advert, four hot-word links and a grid of
 * cooperating apps. DataLoaderThread fills hotWords off the main thread and then messages
 * labHandler, which copies the titles into the four labels. The advert is driven by adRunnable
 * posted on handler, and its callbacks are removed in onDestroy.
 */
package com.quararex.tts.config;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.tts.service.R;
import com.quararex.tts.util.RecommendClient;
import com.quararex.tts.utility.AdLoader;
import com.quararex.tts.utility.CoopLoader;

import org.json.JSONArray;

public class TtsLab extends Activity {
	TextView hotWordView1 = null;
	TextView hotWordView2 = null;
	TextView hotWordView3 = null;
	TextView hotWordView4 = null;
	private RecommendAdapter recommendAdapter = null;
	private CollaboratorAdapter collabAdapter = null;
	/**
	 * Starts as an empty array and is replaced only by a non-null fetch result, so readers never
	 * see null.
	 */
	JSONArray hotWords = new JSONArray();
	private ImageView recommendImage;
	private GridView collaboratorGrid;
	LabHandler labHandler;
	Handler handler = new Handler();
	ImageView adImage = null;
	Runnable adRunnable = null;
	int selectedIndex = -1;
	RecommendClient stats = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_lab);
		stats = new RecommendClient(this);
		stats.record("TtsLab", "", 1);
		recommendImage = (ImageView) this.findViewById(R.id.ttslab_recommend);
		collaboratorGrid = ((GridView) this.findViewById(R.id.lv_collaborators));
		// Handle recommend click event
		recommendImage.setOnClickListener(new LabRecommendClickListener(this));
		// Show advertise
		AdLoader.initAd(this);
		adImage = (ImageView) this.findViewById(R.id.ttslab_AD);
		adImage.setOnClickListener(new AdClickListener(this));
		adRunnable = new AdRotationTask(this);
		// Posted with no delay, so the first advert shows on the next pass of the main loop.
		handler.postDelayed(adRunnable, 0);// 0秒后执行线程

		// Set hot words
		hotWordView1 = (TextView) this.findViewById(R.id.ttslab_hotword1);
		hotWordView1.setClickable(true);
		hotWordView1.setOnClickListener(new FirstHotWordClickListener(this));
		hotWordView2 = (TextView) this.findViewById(R.id.ttslab_hotword2);
		hotWordView2.setClickable(true);
		hotWordView2.setOnClickListener(new SecondHotWordClickListener(this));
		hotWordView3 = (TextView) this.findViewById(R.id.ttslab_hotword3);
		hotWordView3.setClickable(true);
		hotWordView3.setOnClickListener(new ThirdHotWordClickListener(this));
		hotWordView4 = (TextView) this.findViewById(R.id.ttslab_hotword4);
		hotWordView4.setClickable(true);
		hotWordView4.setOnClickListener(new HotWord4ClickListener(this));
		CoopLoader.initCoop(this);
		// Bind data to UI
		collabAdapter = new CollaboratorAdapter(this, collaboratorGrid);
		collaboratorGrid.setAdapter(collabAdapter);
		collaboratorGrid.setOnItemClickListener(new CoopItemClickListener(this));
		// Create handler here
		labHandler = new LabHandler(this);
		new DataLoaderThread(this)
				.start();
	}

	@Override
	public void onDestroy() {
		// Stops the advert rotation so that no post fires after the screen is gone.
		handler.removeCallbacks(adRunnable);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
