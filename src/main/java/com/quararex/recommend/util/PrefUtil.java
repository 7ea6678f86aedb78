/*
 * Wraps the private "recommend_pref" SharedPreferences file. It holds last-run times, stored as
 * millisecond strings under one key per task, plus the notify timestamp and a '|'-separated list
 * of package names. Each getter/setter pair meets through getCacheTime and writeCacheTime on the
 * same key, and a missing time reads as 0. The class also hands out the phone number and SD id
 * from DataCenter as 3DES ciphertext in hex. From the stored list it picks the packages installed
 * as non-system apps.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quararex.recommend.db.DataCenter;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class PrefUtil {

	public static long getActionLogCacheTime(Context context) {
		return getCacheTime(context, "time_uploadactionlog");
	}

	public static long getAppListCacheTime(Context context) {
		return getCacheTime(context, "time_getapplist");
	}

	public static long getAppNameListCacheTime(Context context) {
		return getCacheTime(context, "time_getappname");
	}

	/**
	 * Values are strings, and an empty default makes a missing key return 0. A stored value that
	 * is not a decimal long makes parseLong throw NumberFormatException.
	 */
	public static long getCacheTime(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(
				"recommend_pref", 0);
		String value = prefs.getString(key, "");
		if (!value.trim().equalsIgnoreCase("") && value != null) {
			return Long.parseLong(value);
		} else {
			return 0;
		}
	}

	public static long getNotifyCacheTime(Context context) {
		return getCacheTime(context, "time_notifyad");
	}

	public static long getNotifyCacheTimestamp(Context context) {
		return getCacheTime(context, "timestamp_notify");
	}

	/**
	 * An empty phone number, or a failed UTF-8 encoding, yields "". Otherwise the UTF-8 bytes are
	 * encrypted with the fixed key and hex-encoded.
	 */
	public static String getPhoneNum(Context context) {
		String phoneNum = DataCenter.getInstance().strPhoneNum;
		if (!"".equals(phoneNum)) {
			try {
				String encryptValue = ThreeDES.byte2hex(ThreeDES.encrypt(
						"REPLACE_WITH_3DES_KEY_24".getBytes("utf-8"),
						phoneNum.getBytes("utf-8")));
				return encryptValue;

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * 获取已安装的非系统应用中属于推荐列表的包名，以冒号分隔
	 */
	public static String getRmdAppPkgNames(Context context) {
		// Splits the stored list on '|', which is escaped because split takes a regex. It keeps
		// installed packages without FLAG_SYSTEM and joins them with ':'. For example, "a|b|c"
		// with a and c installed as user apps gives "a:c". The order follows getInstalledPackages,
		// not the stored list.
		String appNameList = readAppNameList(context);
		String[] pkgNames = appNameList.split("\\|");
		if (pkgNames == null || pkgNames.length == 0) {
			return null;
		}

		List<String> pkgNameList = Arrays.asList(pkgNames);

		StringBuffer sb = new StringBuffer();
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packs = packageManager.getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			ApplicationInfo appInfo = p.applicationInfo;
			// The masked value is either 0 or FLAG_SYSTEM, so "<= 0" keeps only apps without the
			// system flag.
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				if (pkgNameList.contains(p.packageName)) {
					if (sb.length() > 0) {
						sb.append(":");
					}
					sb.append(p.packageName);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Encrypts the same way as getPhoneNum, but an encoding failure is not logged.
	 */
	public static String getSdid(Context context) {
		String sdid = DataCenter.getInstance().strSdId;
		if (!"".equals(sdid)) {
			try {
				String encryptValue = ThreeDES.byte2hex(ThreeDES.encrypt(
						"REPLACE_WITH_3DES_KEY_24".getBytes("utf-8"),
						sdid.getBytes("utf-8")));
				return encryptValue;

			} catch (UnsupportedEncodingException e) {
			}
		}
		return "";
	}

	/**
	 * 从sharedpreference中读取使用基础sdk的应用的包名列表
	 * 
	 * @param context
	 * @return 应用列表
	 */
	public static String readAppNameList(Context context) {
		String pkgNames = "";

		SharedPreferences prefs = context.getSharedPreferences(
				"recommend_pref", 0);
		// Blank or missing values come back as "", so getRmdAppPkgNames can split the result
		// directly.
		pkgNames = prefs.getString("apppkg_names", "");
		if (pkgNames.trim().equalsIgnoreCase("") || pkgNames == null) {
			return "";
		}

		return pkgNames;
	}

	public static void setActionLogCacheTime(Context context) {
		writeCacheTime(context, "time_uploadactionlog");
	}

	public static void setAppListCacheTime(Context context) {
		writeCacheTime(context, "time_getapplist");
	}

	public static void setAppNameListCacheTime(Context context) {
		writeCacheTime(context, "time_getappname");
	}

	public static void setNotifyCacheTime(Context context) {
		writeCacheTime(context, "time_notifyad");
	}

	/**
	 * Stores the value exactly as given, unlike the cache times, which use the clock.
	 * getNotifyCacheTimestamp reads it back through getCacheTime, so it must be a decimal long.
	 */
	public static void setNotifyCacheTimestamp(Context context, String value) {
		SharedPreferences prefs = context.getSharedPreferences(
				"recommend_pref", 0);
		prefs.edit().putString("timestamp_notify", value).commit();
	}

	/**
	 * 将使用基础sdk的应用的包名列表写入sharedpreference中
	 * 
	 * @param context
	 * @param pkgNames
	 */
	public static void writeAppNameList(Context context, String pkgNames) {
		SharedPreferences prefs = context.getSharedPreferences(
				"recommend_pref", 0);
		// commit writes synchronously, so the caller waits until the list is saved.
		prefs.edit().putString("apppkg_names", pkgNames).commit();
	}

	public static void writeCacheTime(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(
				"recommend_pref", 0);
		// The current time in milliseconds is stored as a decimal string, the format getCacheTime
		// parses.
		long updateTime = System.currentTimeMillis();
		prefs.edit().putString(key, String.valueOf(updateTime)).commit();
	}
}
