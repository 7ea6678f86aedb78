/*
 * Holds shared state for the recommendation feature in one lazily created instance: app ids,
 * package and app lists, download records, a failed-download map, a timer and the database helper.
 * getInstance creates the instance and fills the collections with empty ones, so callers can read
 * them without null checks. init(Context) then opens the database, loads stored downloads and
 * detects the first launch. getDB hands out the helper only while the weakly held context is still
 * alive.
 */
package com.quararex.recommend.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.recommend.AppManager;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * 数据中心
 * 
 */
public class DataCenter {
	private static DataCenter dataCenter = null;
	/** 应用id */
	public String strAppId = "";
	/** 手机号码 */
	public String strPhoneNum = "";
	/** 渠道 */
	public String strChannelId = "";
	/** SD卡标识 */
	public String strSdId = "";
	/** 是否第一次使用 */
	public boolean bFirstOpen = false;
	/** 包名列表 */
	public ArrayList listPkgNames = null;
	/** AppInfo列表 */
	public AppInfoList listAppInfo = null;
	/** 下载信息列表 */
	public DownloadInfoList listDownload = null;
	/** 上下文 */
	public WeakReference contextReference = null;
	/** 数据库 */
	public AppDBHelper db = null;
	/** 下载失败列表 */
	public Map listFailedDownload;
	public Timer mTimer;

	private DataCenter() {
	}

	/**
	 * Creates the instance on the first call only; later calls return the same object with
	 * whatever state earlier callers left in it.
	 */
	public static DataCenter getInstance() {
		if (dataCenter == null) {
			dataCenter = new DataCenter();
			dataCenter.init();
		}
		return dataCenter;
	}

	/**
	 * Allocates only the collections and timer that are still null, so it never replaces data
	 * already present.
	 */
	private void init() {
		if (listPkgNames == null) {
			listPkgNames = new ArrayList();
		}

		if (listAppInfo == null) {
			listAppInfo = new AppInfoList();
		}

		if (listDownload == null) {
			listDownload = new DownloadInfoList();
		}

		if (listFailedDownload == null) {
			listFailedDownload = new HashMap();
		}

		if (mTimer == null) {
			mTimer = new Timer();
		}
	}

	/** 获取应用id */
	public String getAppId() {
		// A null or blank stored id, e.g. "  ", falls back to the id AppManager reads from its
		// context.
		return (strAppId == null || strAppId.trim().equalsIgnoreCase("")) ? 
				AppManager.getAppId(AppManager.getInstance().getContext())
				: strAppId;
	}

	/** 获取应用列表 */
	public AppInfoList getAppInfoList() {
		// Sorts the shared list in place on every call, so any other holder of the same list also
		// sees the new order.
		Collections.sort(listAppInfo.getListArrayData());
		return listAppInfo;
	}
	
	/** 设置上下文 */
	public void setContext(Context context) {
		contextReference = new WeakReference(context);
	}

	/**
	 * Returns null until setContext or init(Context) has supplied a context, or once that context
	 * has been collected. Otherwise it reuses the helper made by init(Context) or creates one.
	 */
	public AppDBHelper getDB() {
		if (contextReference == null || contextReference.get() == null) {
			return null;
		}
		if (db == null) {
			db = new AppDBHelper((Context) contextReference.get());
		}
		return db;
	}

	/** 初始化 */
	public void init(Context context) {
		if (db == null) {
			db = new AppDBHelper(context);
		}
		setContext(context);
		// Stored downloads are read from the database only when nothing is loaded yet, so a second
		// call keeps the in-memory list.
		if ((listDownload == null) || (listDownload.getSize() == 0)) {
			listDownload = db.getAllDownloadList();
		}

		SharedPreferences preferences = context.getSharedPreferences(
				"recommend_pref", Context.MODE_PRIVATE);
		
		// An empty stored value marks the first launch. commit() writes "1" synchronously, so
		// later launches skip this block.
		String firstOpen = preferences.getString("first_open",
				"");
		if (firstOpen.trim().equalsIgnoreCase("") || firstOpen == null) { 
			bFirstOpen = true;
			preferences.edit().putString("first_open", "1").commit();
			PrefUtil.setActionLogCacheTime(context);
			MiscUtil.writeFile(String.valueOf(System.currentTimeMillis()), "tj.rc");
		}
	}

	/** 卸载 */
	public void uninit() {
		if ((this.db != null) && (db.isOpen()))
			db.close();
	}
}
