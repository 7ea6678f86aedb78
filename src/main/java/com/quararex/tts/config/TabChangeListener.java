/*
 * Restyles TtsConfig's two tab indicators when the selected tab changes. Tab widget children 0 and
 * 1 each get an icon and a label color for the pressed or normal state. The tab id decides which
 * one looks pressed; any other id leaves both as they were.
 */
package com.quararex.tts.config;

import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quararex.tts.service.R;

final class TabChangeListener implements TabHost.OnTabChangeListener {

	final TtsConfig config;
	private final TabHost tabHost;
	TabChangeListener(TtsConfig config, TabHost tabHost){
		this.config = config;
		this.tabHost = tabHost;
	}
	public final void onTabChanged(String tabId) {
		// Needs at least two tab children, each holding tab_icon and tab_label views.
		ImageView imageViewLab = (ImageView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.tab_icon);
		ImageView imageViewSetting = (ImageView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tab_icon);
		TextView textViewLab = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(R.id.tab_label);
		TextView textViewSetting = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tab_label);
		// "TtsConfig" shows child 1 pressed and child 0 normal with white text; "TtsLab" does the
		// reverse.
		if("TtsConfig".equals(tabId)) {
			imageViewLab.setImageDrawable(config.getResources().getDrawable(R.drawable.to_lab_app_normal));
			textViewLab.setTextColor(config.getResources().getColor(R.color.white));
			imageViewSetting.setImageDrawable(config.getResources().getDrawable(R.drawable.to_lab_config_pressed));
			textViewSetting.setTextColor(config.getResources().getColor(R.color.tabtextpressed));
		}else if("TtsLab".equals(tabId)) {
			imageViewLab.setImageDrawable(config.getResources().getDrawable(R.drawable.to_lab_app_pressed));
			textViewLab.setTextColor(config.getResources().getColor(R.color.tabtextpressed));
			imageViewSetting.setImageDrawable(config.getResources().getDrawable(R.drawable.to_lab_config_normal));
			textViewSetting.setTextColor(config.getResources().getColor(R.color.white));
		}
	}

}
