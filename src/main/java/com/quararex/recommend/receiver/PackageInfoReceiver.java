package com.quararex.recommend.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells an IPackageInfoAction of the apps installed, removed and replaced.
 */
public class PackageInfoReceiver extends BroadcastReceiver {

	public interface IPackageInfoAction {
		void onInstalled();

		void onUninstalled();

		void onReplaced();
	}

	private final IPackageInfoAction action;

	private PackageInfoReceiver(IPackageInfoAction action) {
		this.action = action;
	}

	/** Registers on the context, for as long as it lives; a null action is a DefaultPackageInfoAction. */
	public static void registerReceiver(Context context, IPackageInfoAction action) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: URI, and without this scheme the filter matches none
		// of them.
		filter.addDataScheme("package");
		context.registerReceiver(new PackageInfoReceiver(action != null ? action : new DefaultPackageInfoAction(context)), filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An app update also sends REMOVED and ADDED, with EXTRA_REPLACING, so it reaches
		// onUninstalled and onInstalled as well as onReplaced.
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
			action.onInstalled();
		else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()))
			action.onUninstalled();
		else
			action.onReplaced();
	}
}
