/*
 * Throttles the SDK's network and upload work against stored timestamps, and keeps the local app
 * list in step with what the device has installed. Each refresh or upload method starts an
 * asynchronous task through TaskManager only when its interval has passed, and returns whether it
 * did. While DataCenter flags a first open, the two upload methods return true without starting
 * anything. saveAppList reconciles a fetched list with the IDs already stored.
 * refreshAppInfoStatus needs setContext to have been called first, because it reads the weakly
 * held context.
 */
package com.quararex.recommend;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.quararex.a.a.TaskCallback;
import com.quararex.a.a.TaskManager;
import com.quararex.a.d.PackageUtil;
import com.quararex.a.d.TextUtil;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.task.GetAppListTask;
import com.quararex.recommend.task.GetAppNameListTask;
import com.quararex.recommend.task.GetNotifyInfoTask;
import com.quararex.recommend.task.SaveAppInfoToDBTask;
import com.quararex.recommend.task.UploadActionLogTask;
import com.quararex.recommend.task.UploadAppInfoTask;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AppManager {
	/**
	 * Created eagerly; the private constructor leaves getInstance as the way to reach it.
	 */
	private static AppManager recommendManager = new AppManager();
	/**
	 * Null until setContext is called, so getContext and refreshAppInfoStatus must not run before
	 * that.
	 */
	public WeakReference contextReference = null;
	
	private AppManager() {
	}

	public static AppManager getInstance() {
		return recommendManager;
	}
	
	public static boolean updateAppListCache(Context context, TaskCallback listener) {
		boolean bUpdate = true;
		long lastTime = PrefUtil.getAppListCacheTime(context);
		long current = System.currentTimeMillis();
		// The interval is 86,400,000 ms; the int product fits, and the check uses >=, while the
		// 7-day check below uses >.
		if (current - lastTime >= 1*24*60*60*1000) {
			// 1天，获取最新AppInfo
			GetAppListTask task = new GetAppListTask(context, listener);
	        Bundle params = MiscUtil.getAppListParams(context);
	        TaskManager.run(task, params, true);
		} else {
			bUpdate = false;
		}
		return bUpdate;
	}
	
	public static boolean updateAppNameCache(Context context, TaskCallback listener) {
		boolean bUpdate = true;
		long lastTime = PrefUtil.getAppNameListCacheTime(context);
		long current = System.currentTimeMillis();
		// 7*24*60*60*1000 = 604,800,000, which still fits in int arithmetic.
		if (current - lastTime > 7*24*60*60*1000) {
			// 7天，获取最新AppName
			GetAppNameListTask task = new GetAppNameListTask(context, listener);
	        Bundle params = MiscUtil.getCommonParams(context);
	        TaskManager.run(task, params, true);
		} else {
			bUpdate = false;
		}
		return bUpdate;
	}
	
	public static boolean checkNotify(Context context, TaskCallback listener) {
		// The larger of the preference and nt.rc timestamps is written back to both, so they
		// agree: pref 500 and file 800 both become 800.
		long prefTimestamp = PrefUtil.getNotifyCacheTimestamp(context);
		long fileTimestamp = 0;
		String strFileTimestamp = MiscUtil.readFile("nt.rc");
		if (!TextUtil.isBlank(strFileTimestamp))
			fileTimestamp = Long.parseLong(strFileTimestamp);
		long timestamp = Math.max(prefTimestamp, fileTimestamp);
		PrefUtil.setNotifyCacheTimestamp(context, String.valueOf(timestamp));
		MiscUtil.writeFile(String.valueOf(timestamp), "nt.rc");

		long lastTime = PrefUtil.getNotifyCacheTime(context);
		long current = System.currentTimeMillis();
		// Only the fetch is limited to once a day; the timestamp sync above runs on every call,
		// and true is returned either way.
		if (current - lastTime > 1*24*60*60*1000) {
			// 1天，联网获取
			GetNotifyInfoTask task = new GetNotifyInfoTask(context, listener);
	        Bundle params = MiscUtil.getCommonParams(context);
	        params.putString("v", "1.0");
	        params.putString("timestamp", String.valueOf(timestamp));
	        TaskManager.run(task, params, true);
		}
		return true;
	}
	
	public static boolean uploadActionLog(Context context, TaskCallback listener) {
		boolean bUploadLog = true;
		if (!DataCenter.getInstance().bFirstOpen) {
			long lastTime = PrefUtil.getActionLogCacheTime(context);
			long current = System.currentTimeMillis();
			if (current - lastTime >= 1*24*60*60*1000) {
				// 1天，上传所有操作日志
				UploadActionLogTask task = new UploadActionLogTask(context, listener);
				// The payload is built by the task itself and no request params are passed.
				task.setUploadData(task.getStatLogData());
				TaskManager.run(task, null, true);				
			} else {
				bUploadLog = false;
			}
		}
		return bUploadLog;
	}
	
	public static boolean uploadAppInfo(Context context, TaskCallback listener) {
		boolean bUpload = true;
		if (!DataCenter.getInstance().bFirstOpen) {
			// The last upload time comes from the file tj.rc; a null or empty read counts as 0.
			String strLastTime = MiscUtil.readFile("tj.rc");
			long lastTime = 0;
			if (strLastTime != null && strLastTime.length() > 0)
				lastTime = Long.valueOf(strLastTime).longValue();
			// Throttled by week through MiscUtil.isSameWeek rather than by a fixed elapsed
			// interval.
			if (!MiscUtil.isSameWeek(System.currentTimeMillis(), lastTime)) {
				// 每周上传一次
				UploadAppInfoTask task = new UploadAppInfoTask(context, listener);
				task.setUploadData(task.getAppInfoData());
				TaskManager.run(task, null, true);
			} else {
				bUpload = false;
			}
		}
		return bUpload;
	}
	
	// 0: 已安装旧版本  1: 未安装  2: 已安装最新版本
	public static int getAppInstallStatus(Context context, PackageManager pm, String pkgName, int versionCode) {
		int nStatus = 0;
		if (pm == null)
			pm = context.getPackageManager();
		
		PackageInfo info = null;
		try {
			// A missing package throws NameNotFoundException, which is swallowed; info stays null
			// and maps to status 1.
			info = pm.getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException ex) {
		}
		
		if (info != null) {
			// Stored version 5 with installed 5 or 7 gives 2; with installed 3, the status stays
			// 0.
			if (versionCode <= info.versionCode)
				nStatus = 2;
		} else {
			nStatus = 1;
		}
		return nStatus;
	}
	
	public static void saveAppList(Context context, AppInfoList listAppInfo) {
		// An empty or null list leaves the database and DataCenter's list untouched.
		if (listAppInfo == null || listAppInfo.getSize() == 0)
			return;
		
		ArrayList listId = DataCenter.getInstance().getDB().getAppInfoIdList();
		PackageManager pm = context.getPackageManager();
		// No stored IDs: every entry gets its install status and is saved, and none is marked new.
		if (listId.size() == 0) {
			for (int i=0; i<listAppInfo.getSize(); i++) {
				AppInfo info = listAppInfo.getAt(i);
				if (info == null)
					continue;
				
				info.isNew = false;
				info.setInstallStatus(context, pm);
				SaveAppInfoToDBTask task = new SaveAppInfoToDBTask(context, null);
				task.setAppInfo(info);
				TaskManager.run(task, null, false);
			}
		} else {
			for (int i=0; i<listAppInfo.getSize(); i++) {
				AppInfo info = listAppInfo.getAt(i);
				if (info == null)
					continue;
				
				// Known IDs are marked not new and are not saved again; unknown IDs are marked new
				// and saved.
				if (listId.contains(info.appId)) {
					info.isNew = false;
				} else {
					info.isNew = true;
					SaveAppInfoToDBTask task = new SaveAppInfoToDBTask(context, null);
					task.setAppInfo(info);
					TaskManager.run(task, null, false);
				}
				// Afterwards listId holds only the stored IDs absent from the fetched list.
				// Example: stored {a,b,c} and fetched {b,d}: d is saved as new, and a and c are
				// left for deletion.
				listId.remove(info.appId);
			}
		}
		
		// 删除已不在列表中的应用
		for (int i=0; i<listId.size(); i++) {
			// Each leftover ID is removed from both the list and the database; after a first sync
			// listId is empty, so this loop does nothing.
			listAppInfo.deleteAppInfoById((String) listId.get(i));
			DataCenter.getInstance().getDB().deleteAppInfoById((String) listId.get(i));
		}
		DataCenter.getInstance().listAppInfo = listAppInfo;
	}
	
	public static String getAppId(Context context) {
		return PackageUtil.getMetaData(context, "RECOMMEND_APPID");
	}
	
	public Context getContext() {
		return (Context) contextReference.get();
	}
	
	public void setContext(Context context) {
		contextReference = new WeakReference<Context>(context);
	}
	
	public void refreshAppInfoStatus() {
		if (contextReference.get() == null)
			return;
		
		Context context = (Context) contextReference.get();
		AppInfoList list = DataCenter.getInstance().getAppInfoList();
		PackageManager pm = context.getPackageManager();
		for (AppInfo info : (ArrayList<AppInfo>) list.getListArrayData()) {
			int nStatus = getAppInstallStatus(context, pm, info.pkgName, info.pkgVersionCode);
			// The live status is compared with the stored one before it is overwritten. Stored 2
			// and now 1 logs uninstall_success; stored 1 and now 2 logs install_success; changes
			// involving 0 log nothing.
			if (nStatus == 1 && info.installStatus == 2)
				StatAgent.onEvent(context, "uninstall_success", info.appId);
			else if (nStatus == 2 && info.installStatus == 1)
				StatAgent.onEvent(context, "install_success", info.appId);
			// Updated after the comparison, so the next refresh compares against this run's
			// result.
			info.setInstallStatus(context, pm);
		}
	}
	
}
