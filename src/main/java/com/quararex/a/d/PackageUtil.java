package com.quararex.a.d;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Package helpers.
 */
public final class PackageUtil {
	private PackageUtil() {
	}

	/** Asks the installer to install the APK file at the path (none when there is no path). */
	public static void installApk(Context context, String path) {
		if (path == null)
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// This flag is needed when the context is not an Activity; startActivity throws without
		// it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Whether the app's manifest declares the activity. */
	public static boolean hasActivity(Context context, String className) {
		try {
			// Only the lookup matters; a missing entry throws NameNotFoundException.
			context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The value of a meta-data entry of the app's manifest, or null. */
	public static String getMetaData(Context context, String key) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// Values of any type come back as text, so an integer entry is returned as its digits.
			Object value = metaData == null ? null : metaData.get(key);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** Whether the app holds the permission. */
	public static boolean hasPermission(Context context, String permission) {
		// While a call from another process is being handled, this checks the caller rather than
		// the app.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** The version code of an installed package, or 0. */
	public static int getVersionCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 also stands for a package that is not installed.
			return 0;
		}
	}
}
