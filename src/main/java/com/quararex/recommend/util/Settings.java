/*
 * Builds the SDK's working directory paths under external storage, using folder names kept in the
 * default SharedPreferences. When no name is stored, it falls back to "rmd", "image" and "apk".
 * The image and download paths sit inside getAppPath and end with '/', while getAppPath itself
 * does not. These methods only build strings and create no directories.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * 设置实用类
 */
public class Settings {
	// 应用程序工作目录基地址
	private static String OPT_APP_PATH = "rmd_path";
	/**
	 * Default base folder name, used when the "rmd_path" preference is absent.
	 */
	private static String OPT_APP_PATH_DEF = "rmd";
	// 相对于工作目录的子目录
	// 图片目录
	private static String OPT_APP_IMAGE_PATH = "image_path";
	private static String OPT_APP_IMAGE_PATH_DEF = "image";
	// apk下载目录
	private static String OPT_APP_DOWNLOAD_PATH = "apk_path";
	private static String OPT_APP_DOWNLOAD_PATH_DEF = "apk";

	public static String getAppDownloadPath(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String confPath = prefs.getString(OPT_APP_DOWNLOAD_PATH,
				OPT_APP_DOWNLOAD_PATH_DEF);
		// With no stored names, this is the app path followed by "/apk/".
		return getAppPath(context) + "/" + confPath + "/";
	}

	public static String getAppImagePath(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String confPath = prefs.getString(OPT_APP_IMAGE_PATH,
				OPT_APP_IMAGE_PATH_DEF);
		// With no stored names, this is the app path followed by "/image/", which is the directory
		// fetchImage and the image cache use.
		return getAppPath(context) + "/" + confPath + "/";
	}

	public static String getAppPath(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String confPath = prefs.getString(OPT_APP_PATH, OPT_APP_PATH_DEF);
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/snda/" + confPath;
	}

	/**
	 * Internal app storage, unlike the paths above, returned without a trailing slash.
	 */
	public static String getCacheDir(Context context) {
		return context.getCacheDir().getAbsolutePath();
	}

	/**
	 * 文件空间目录
	 */
	public static String getFileDir(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}
}
