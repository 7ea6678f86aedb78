/*
 * Refreshes the app status and any open list or detail screen whenever a package is installed,
 * uninstalled or replaced. All three callbacks run the same steps in the same order, and each
 * screen is reached through its static instance, which may be absent.
 */
package com.quararex.recommend.receiver;

import android.content.Context;

import com.quararex.recommend.AppManager;
import com.quararex.recommend.ui.AppDetailActivity;
import com.quararex.recommend.ui.AppListActivity;

public class DefaultPackageInfoAction implements PackageInfoReceiver.IPackageInfoAction {

	/**
	 * The context is accepted but not stored, so the callbacks rely only on static singletons.
	 */
	public DefaultPackageInfoAction(Context context) {

	}

	@Override
	public void onInstalled() {	
		// The shared status is refreshed before the screens are redrawn, so the redraws come after
		// the update.
		AppManager.getInstance().refreshAppInfoStatus();
		// A screen is refreshed only when its static instance is not null.
		if(AppListActivity.getInstance()!=null) {
			AppListActivity.getInstance().refreshListView();
		}
		if(AppDetailActivity.getInstance()!=null) {
			AppDetailActivity.getInstance().refreshDownloadBtn();
		}
	}

	@Override
	public void onUninstalled() {
		AppManager.getInstance().refreshAppInfoStatus();
		if(AppListActivity.getInstance()!=null) {
			AppListActivity.getInstance().refreshListView();
		}
		if(AppDetailActivity.getInstance()!=null) {
			AppDetailActivity.getInstance().refreshDownloadBtn();
		}
	}

	@Override
	public void onReplaced() {
		AppManager.getInstance().refreshAppInfoStatus();
		if(AppListActivity.getInstance()!=null) {
			AppListActivity.getInstance().refreshListView();
		}
		if(AppDetailActivity.getInstance()!=null) {
			AppDetailActivity.getInstance().refreshDownloadBtn();
		}
	}

}
