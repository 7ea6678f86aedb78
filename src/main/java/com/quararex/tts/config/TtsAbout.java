/*
 * Shows the About screen, where taps open the guide, share the app through a chooser, close the
 * screen or start a version check. A check puts a spinner in progressDialog and starts
 * VersionCheckThread; results come back through handler, an AboutHandler that dismisses the
 * spinner and calls the static show methods below. TtsGlobals.initialized is raised in onCreate
 * and lowered in onDestroy, so those dialogs are skipped once the screen is gone. onResume
 * compares the stored server version with the installed one to flag a new release.
 */
package com.quararex.tts.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.tts.service.R;
import com.quararex.tts.util.RecommendClient;
import com.quararex.tts.utility.TtsGlobals;

public class TtsAbout extends Activity implements OnClickListener {
	SharedPreferences prefs = null;
	private LinearLayout currVersionLayout = null;
	private LinearLayout checkUpdateLayout = null;// 检测更新
	private LinearLayout userGuideLayout = null;// 用户指南
	private LinearLayout shareLayout = null;// 分享
	private ImageView assistantIcon = null;
	private TextView currVersionView = null;
	TextView checkUpdateSummary = null;
	private boolean hasNewVersion = false;
	TtsAbout aboutInstance = null;
	boolean isChecking = false;
	RecommendClient stats = null;

	/**
	 * Compares the serverVersion preference with this package's versionCode; for example, 12
	 * stored against 11 installed gives true. A missing preference reads as 0, and a failed
	 * package lookup leaves the local side at 0.
	 */
	private boolean isUpdateAvailable() {
		int localVersion = 0;
		try {
			PackageInfo packageInfo = this.getPackageManager()
					.getPackageInfo(getPackageName(), 0);
			localVersion = packageInfo.versionCode;
		} catch (Exception e) {
			e.toString();
		}
		int serverVersion = 0;
		if (prefs != null) {
			serverVersion = prefs.getInt("serverVersion", 0);
		}

		if (serverVersion > localVersion) {
			return true;
		} else {
			return false;
		}
	}

	static void showUpdateDialog(TtsAbout about) {
		// Without prefs the message is null; with prefs, a missing description shows as empty
		// text.
		String defaultDescription = null;
		if (about.prefs != null) {
			defaultDescription = about.prefs.getString("description", "");
		}
		new AlertDialog.Builder(about)
				.setTitle(R.string.update)
				.setIcon(R.drawable.icon)
				.setMessage(defaultDescription)
				.setPositiveButton(R.string.update_now,
						new UpdateStartListener(about))
				.setNegativeButton(R.string.update_later,
						new NewVersionListener(about)).show();
	}

	static void showNoUpdateDialog(TtsAbout about) {
		new AlertDialog.Builder(about)
				.setTitle(R.string.update)
				.setMessage(R.string.no_update)
				.setPositiveButton(R.string.ok,
						new NoOpClickListener(about)).create().show();
	}

	static void showNoNetworkDialog(TtsAbout about) {
		new AlertDialog.Builder(about)
				.setTitle(R.string.update)
				.setMessage(R.string.no_network)
				.setPositiveButton(R.string.ok,
						new NoOpCancelListener(about)).create().show();
	}

	@Override
	public void onClick(View v) {
		// A tap is ignored while isChecking is true. Otherwise the spinner is created before the
		// thread starts, because AboutHandler dismisses this same dialog when a result arrives.
		if (v == checkUpdateLayout && isChecking == false) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(R.string.check_update);
			progressDialog.setIcon(R.drawable.icon);
			progressDialog.show();
			new VersionCheckThread(this).start();
		} else if (v == assistantIcon) {
			finish();
		} else if (v == userGuideLayout) {
			Intent intent = new Intent(this, TtsGuide.class);
			startActivity(intent);
		} else if (v == shareLayout) {
			// Sends a plain-text subject and body from string resources to whichever app the user
			// picks in the chooser.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
					R.string.share_title));
			intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(
					R.string.share_text));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, getTitle()));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.about_me);
		// Must initialize theis flag!
		TtsGlobals.initialized = true;
		aboutInstance = this;
		stats = new RecommendClient(this);
		stats.record("About", "", 1);
		prefs = getSharedPreferences("com.quararex.tts.service_preference",
				MODE_PRIVATE);
		currVersionLayout = (LinearLayout) this
				.findViewById(R.id.layout_currversion);
		currVersionLayout.setOnClickListener(this);
		checkUpdateLayout = (LinearLayout) this
				.findViewById(R.id.layout_checkupdate);
		checkUpdateLayout.setOnClickListener(this);
		userGuideLayout = (LinearLayout) this
				.findViewById(R.id.layout_userguide);
		userGuideLayout.setOnClickListener(this);
		shareLayout = (LinearLayout) this.findViewById(R.id.layout_share);
		shareLayout.setOnClickListener(this);
		currVersionView = (TextView) this.findViewById(R.id.view_currversion);
		checkUpdateSummary = (TextView) this
				.findViewById(R.id.checkupdate_summary);
		assistantIcon = (ImageView) this.findViewById(R.id.assistant_icon);
		assistantIcon.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so that a check result arriving after this point only dismisses the spinner and
		// shows no dialog on this screen.
		TtsGlobals.initialized = false;
	}

	@Override
	protected void onResume() {
		// Only a positive result changes the summary; otherwise it keeps the text and colour set
		// by the layout.
		hasNewVersion = isUpdateAvailable();
		if (hasNewVersion) {
			checkUpdateSummary.setTextColor(Color.RED);
			checkUpdateSummary.setText(R.string.new_version);
		}
		currVersionView.setText(this.getString(R.string.version));
		super.onResume();
	}

	ProgressDialog progressDialog;
	private final int msgUpdate = 0, msgNoUpdate = 1, msgNoNetwork = 2;
	/**
	 * Built during field setup, so it is tied to the looper of the thread that creates the
	 * activity, and its dialogs run there.
	 */
	Handler handler = new AboutHandler(this);
}
