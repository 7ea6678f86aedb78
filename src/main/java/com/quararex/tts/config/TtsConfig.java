/*
 * Builds the two-tab home screen: a lab tab hosting TtsLab and a settings tab hosting
 * TtsConfigMain. It opens on the tab given by the type extra, which defaults to 1. Before building
 * the tabs, it starts the SDK instance, records a visit, broadcasts the update action and posts an
 * upgrade notification when the stored server version is newer than the installed one. After
 * building them, it sends user info once, guarded by the first-install preference.
 */
package com.quararex.tts.config;

import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.emar.escore.sdk.YjfSDK;
import com.quararex.tts.service.R;
import com.quararex.tts.util.RecommendClient;
import com.quararex.tts.utility.TtsGlobals;

public class TtsConfig extends TabActivity {
	private final String labTabTag = "TtsLab";
	private final String configTabTag = "TtsConfig";
	private int coopVersion = -1;
	private int recommendFlag = -1;
	private RecommendClient stats = null;
	private SharedPreferences prefs = null;
	private int initialTab = 0;

	/** Called when the activity is first created. */
	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_tabs);
		YjfSDK.getInstance(this, null).initInstance("YOUR_APP_ID",
				"YOUR_APP_KEY", "YOUR_DEVELOPER_ID", "sdk 3.1.3");
		// TtsLauncher passes 0 to open the lab tab; any launch without the extra opens settings.
		initialTab = getIntent().getIntExtra("type", 1);
		prefs = getSharedPreferences("com.quararex.tts.service_preference",
				MODE_PRIVATE);
		if (prefs != null) {
			coopVersion = prefs.getInt("coopVersion", -1);
			recommendFlag = prefs.getInt("recommend", -1);
		}
		stats = new RecommendClient(this);
		stats.record("TtsWelcome2", "", 1);
		// Send broadcast to make sure coop data refreshes
		Intent coopIntent = new Intent();
		coopIntent.setAction("com.quararex.ttsservice.update");
		sendBroadcast(coopIntent);
		try {
			// Test whether new version is available or not
			int serverVer = prefs.getInt(getString(R.string.p_serverVersion), -1);
			PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (serverVer > packInfo.versionCode) {
				// Construct a pendingIntent to notify user to launch the upgrade service
				Intent updateIntent = new Intent();
				updateIntent.setAction("com.quararex.ttsservice.updatestart");
				// Tapping the notification sends the updatestart broadcast rather than opening an
				// activity.
				PendingIntent refreshIntent = PendingIntent.getBroadcast(this, 0, updateIntent, 0);
				// Notify on notification bar here
				TtsGlobals.showNotification(this, getString(R.string.app_name), getString(
						R.string.update_dialog_title), getString(R.string.update_dialog_content),
						refreshIntent, TtsGlobals.playMode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		TabHost tabHost = getTabHost();
		// 加载第一个标签
		View tabView = LayoutInflater.from(this).inflate(R.layout.layout_tab_item, null);
		TextView labLabel = (TextView) tabView.findViewById(R.id.tab_label);
		labLabel.setText("精品");
		ImageView labIcon = (ImageView) tabView.findViewById(R.id.tab_icon);
		// Only the tab chosen by initialTab gets the pressed colour and icon; the other tab starts
		// with the normal icon.
		if (initialTab == 0) {
			// 设置精品文本颜色
			labLabel.setTextColor(getResources().getColor(R.color.tabtextpressed));
			// 设置精品图标
			labIcon.setBackgroundResource(R.drawable.to_lab_app_pressed);
		} else {
			labIcon.setBackgroundResource(R.drawable.to_lab_app_normal);
		}
		Intent labIntent = new Intent();
		labIntent.setClass(this, TtsLab.class);
		TabSpec labSpec = tabHost.newTabSpec(labTabTag);
		labSpec.setIndicator(tabView);
		labSpec.setContent(labIntent);
		tabHost.addTab(labSpec);

		// 加载第二个标签
		View configView = LayoutInflater.from(this).inflate(R.layout.layout_tab_item, null);
		TextView configTitle = (TextView) configView.findViewById(R.id.tab_label);
		configTitle.setText("设置");
		ImageView configIcon = (ImageView) configView.findViewById(R.id.tab_icon);
		if (1 == initialTab) {
			// 设置文本颜色
			configTitle.setTextColor(getResources().getColor(R.color.tabtextpressed));
			configIcon.setBackgroundResource(R.drawable.to_lab_config_pressed);
		} else {
			configIcon.setBackgroundResource(R.drawable.to_lab_config_normal);
		}
		Intent configIntent = new Intent();
		configIntent.setClass(this, TtsConfigMain.class);
		TabSpec configSpec = tabHost.newTabSpec(configTabTag);
		configSpec.setIndicator(configView);
		configSpec.setContent(configIntent);
		tabHost.addTab(configSpec);
		// The start tab is selected only after both tabs exist, so index 0 or 1 is valid.
		tabHost.setCurrentTab(initialTab);
		// Set after the initial selection, so choosing the starting tab does not fire the
		// listener.
		tabHost.setOnTabChangedListener(new TabChangeListener(this, tabHost));

		if (prefs != null) {
			// Send user message
			if (prefs.getBoolean(getString(R.string.p_IsFirstInstall), true)) {
				stats.sendUserInfo(stats.buildUserInfo());
				Editor editor = prefs.edit();
				editor.putBoolean(getString(R.string.p_IsFirstInstall), false);
				editor.commit();
			}
		}
	}

}
