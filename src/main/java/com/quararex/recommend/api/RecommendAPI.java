/*
 * Public entry points the host app calls. init must succeed first: it stores the app and channel
 * IDs in DataCenter, initialises the library, DataCenter and the crash handler, and sets bInit,
 * which openRecommendActivity checks before it launches the list screen. close uninitialises
 * DataCenter and cancels download notifications. getUpdateCount opens and closes its own
 * AppDBHelper. The setters store values in DataCenter or in preferences.
 */
package com.quararex.recommend.api;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.quararex.a.Library;
import com.quararex.a.d.PackageUtil;
import com.quararex.a.d.TextUtil;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.CrashHandler;
import com.quararex.recommend.db.AppDBHelper;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.ui.AppListActivity;

import java.lang.ref.WeakReference;

public class RecommendAPI {

	/**
	 * Set true by a successful init; close does not clear it.
	 */
	public static boolean bInit = false;
	
	public static boolean init(Activity context, String strAppId, String strChannelId) {
		boolean bSuccess = false;
		
		// do/while(false) lets every failed check break straight to the shared return of false.
		do {
			if (context == null || strAppId == null
					|| strAppId.trim().equalsIgnoreCase("") == true)
				break;
			// The app ID is stored before the channel is checked, so a blank channel ID returns
			// false with the app ID already set.
			DataCenter.getInstance().strAppId = strAppId;
			
			if (strChannelId == null || strChannelId.trim().equalsIgnoreCase("") == true)
				break;
			DataCenter.getInstance().strChannelId = strChannelId;
			
			Library.getInstance().init();
			
			// AppManager and DataCenter receive the Activity, while the crash handler gets the
			// application context.
			AppManager.getInstance().setContext(context);
			DataCenter.getInstance().init(context);
			
			// 初始化crash
			CrashHandler.getInstance().init(context.getApplicationContext());
			
			bInit = true;
			bSuccess = true;
		} while (false);

		return bSuccess;
	}
	
	public static void close(){
		// DataCenter is uninitialised first, and its download list and context reference are read
		// afterwards.
		DataCenter.getInstance().uninit();
		
		DownloadInfoList listDownload = DataCenter.getInstance().listDownload;
		if (listDownload != null) {
			WeakReference contextReference = DataCenter.getInstance().contextReference;
			if (contextReference != null && contextReference.get() != null) {
				// The cast assumes the stored context is an Activity.
				Activity context = (Activity) contextReference.get();
				if (context != null) {
					NotificationManager notificationManager = (NotificationManager) context
							.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
					if (notificationManager != null) {
						for (int i=0; i<listDownload.getSize(); i++) {
							DownloadInfo info = listDownload.getAt(i);
							if (info != null) {
								// Each download's nCookie is used as its notification ID.
								notificationManager.cancel(info.nCookie);
							}
						}
					}
				}
			}
		}
	}
	
	public static boolean openRecommendActivity(Activity context) {
		boolean bSuccess = false;
		
		do {
			// Checks run in order and stop at the first failure, which is logged and shown as a
			// toast: init, the three activities, then five permissions.
			if (bInit == false) {
				TextUtil.showToast(context, "init failed");
				break;
			}
			
			if (PackageUtil.hasActivity(context, "com.quararex.recommend.ui.AppListActivity") == false) {
				Log.d("Rmd1.0.3", "com.quararex.recommend.ui.AppListActivity not exist, please add first");
				TextUtil.showToast(context, "com.quararex.recommend.ui.AppListActivity not exist, please add first");
				break;
			}
			
			if (PackageUtil.hasActivity(context, "com.quararex.recommend.ui.AppDetailActivity") == false) {
				Log.d("Rmd1.0.3", "com.quararex.recommend.ui.AppDetailActivity not exist, please add first");
				TextUtil.showToast(context, "com.quararex.recommend.ui.AppDetailActivity not exist, please add first");
				break;
			}
			
			if (PackageUtil.hasActivity(context, "com.quararex.recommend.ui.DownloadActivity") == false) {
				Log.d("Rmd1.0.3", "com.quararex.recommend.ui.DownloadActivity not exist, please add first");
				TextUtil.showToast(context, "com.quararex.recommend.ui.DownloadActivity not exist, please add first");
				break;
			}
			
			if (PackageUtil.hasPermission(context, "android.permission.INTERNET") == false) {
				Log.d("Rmd1.0.3", "android.permission.INTERNET permission not allow, please add first");
				TextUtil.showToast(context, "android.permission.INTERNET permission not allow, please add first");
				break;
			}
			
			if (PackageUtil.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == false) {
				Log.d("Rmd1.0.3", "android.permission.WRITE_EXTERNAL_STORAGE permission not allow, please add first");
				TextUtil.showToast(context, "android.permission.WRITE_EXTERNAL_STORAGE permission not allow, please add first");
				break;
			}
			
			if (PackageUtil.hasPermission(context, "android.permission.READ_PHONE_STATE") == false) {
				Log.d("Rmd1.0.3", "android.permission.READ_PHONE_STATE permission not allow, please add first");
				TextUtil.showToast(context, "android.permission.READ_PHONE_STATE permission not allow, please add first");
				break;
			}
			
			if (PackageUtil.hasPermission(context, "android.permission.ACCESS_WIFI_STATE") == false) {
				Log.d("Rmd1.0.3", "android.permission.ACCESS_WIFI_STATE permission not allow, please add first");
				TextUtil.showToast(context, "android.permission.ACCESS_WIFI_STATE permission not allow, please add first");
				break;
			}
			
			if (PackageUtil.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE") == false) {
				Log.d("Rmd1.0.3", "android.permission.ACCESS_NETWORK_STATE permission not allow, please add first");
				TextUtil.showToast(context, "android.permission.ACCESS_NETWORK_STATE permission not allow, please add first");
				break;
			}
			
			Intent intent = new Intent(context, AppListActivity.class);
			// Launched from the given Activity, so no new-task flag is added.
			context.startActivity(intent);
			
			bSuccess = true;
		} while (false);
		
		return bSuccess;
	}
	
	/**
	 * Counts apps whose installed version is older than the stored one, plus new entries that are
	 * not installed or are current. Returns 0 if the DB yields no list.
	 */
	public static int getUpdateCount(Context context) {
		int nCount = 0;
		
		do {
			DataCenter.getInstance().setContext(context);
			AppDBHelper db = new AppDBHelper(context);
			AppInfoList list = db.getAppInfoList();
			// The helper is closed on both the early-exit path and the normal path.
			if (list == null) {
				db.close();
				break;
			}
			
		    PackageManager pm = context.getPackageManager();
		    for (int i=0; i<list.getSize(); i++) {
		    	AppInfo info = list.getAt(i);
		    	if (info == null)
		    		continue;
		    	
		    	int nStatus = AppManager.getAppInstallStatus(context, pm, info.pkgName, info.pkgVersionCode);
		    	// Example: installed-older, new-not-installed, old-not-installed and new-current
		    	// entries count 1, 1, 0 and 1, for a total of 3.
		    	if (nStatus == 0)
		    		nCount ++;
		    	else if (info.isNew == true)
		    		nCount ++;
		    }
			
			db.close();
		} while (false);
	    
		return nCount;
	}
	
	public static void setPhoneNum(String phoneNum) {
		// Null becomes an empty string, so this setter never stores null.
		if (phoneNum == null)
			phoneNum = "";
		DataCenter.getInstance().strPhoneNum = phoneNum;
	}
	
	public static void setSdid(String sdId) {
		if (sdId == null)
			sdId = "";
		DataCenter.getInstance().strSdId = sdId;
	}
	
	public static void setFromPos(Context context, int nFromPos) {
		SharedPreferences prefs = context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("from_pos", nFromPos);
			// commit writes synchronously; its boolean result is ignored.
			editor.commit();
		}
	}


}
