/*
 * Holds descriptive fields for one downloadable app and the string keys for intent extras.
 * DownloadService reads several of these keys from its start intent, and statusActionKey equals
 * the name of its preferences file.
 */
package com.quararex.tts.utils;

public final class AppInfo {
	public String appName;
	public String appIndex;
	public String downName;
	public String downloadLink;
	public String fileSuffix;
	public String actionName;
	public String appId;
	
	public static String appNameKey="appname";
	public static String appDownNameKey="appdownname";
	public static String appRepeatDownKey="apprepeatdown";
	public static String appClassIdKey="appclassid";
	public static String appPackageKey="apppackage";
	public static String appDescriptionKey="appdescription";
	public static String appDownLinkKey="appdownlink";
	public static String appDownSizeKey="appdownsize";

	public static String statusActionKey="com.quararex.tts.download.status";
}
