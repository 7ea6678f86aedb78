/*
 * Reacts to system and app broadcasts for the speech service. Storage events either cancel a
 * notification or stop TtsService, and a connectivity change re-sends the update action. That
 * update action runs an update check at most once per 24 hours, passing this receiver as the
 * callback. onUpdateAvailable relies on the context and prefs fields set in that same onReceive
 * branch. It hands the server data to several helpers, may post an update notification and records
 * the server values. Tapping that notification sends the updatestart action, which starts a
 * download service and cancels the notification.
 */
package com.quararex.tts.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quararex.tts.resource.ResourceIds;
import com.quararex.tts.util.RecommendClient;
import com.quararex.tts.util.RecommendInfo;
import com.quararex.tts.util.UpdateCallback;
import com.quararex.tts.utility.ActivationManager;
import com.quararex.tts.utility.AdLoader;
import com.quararex.tts.utility.CoopLoader;
import com.quararex.tts.utility.RecommendChecker;
import com.quararex.tts.utility.TtsGlobals;
import com.quararex.tts.utils.AppInfo;
import com.quararex.tts.utils.DownloadService;

public class BroadCastReceiver extends BroadcastReceiver implements UpdateCallback {
	
	private NotificationManager notificationManager = null;
	/**
	 * Never changes from 0, so the media-mounted branch always cancels notification 0.
	 */
	private int notificationId = 0;
	private RecommendClient updateChecker = null;
	private SharedPreferences prefs = null;
	/**
	 * context and prefs are set only in the update branch of onReceive, and onUpdateAvailable
	 * reads both, so that branch must run on this instance first.
	 */
	private Context context = null;
	
	@Override
	public final void onUpdateAvailable(RecommendInfo data) {
		// Each helper gets the same server data before the version check, so they run even when no
		// notification is shown.
		ActivationManager.saveActivateTable(context, data); 		
		CoopLoader.checkCoopUpdate(context, data);
		RecommendChecker.startRecommendIfNewer(context, data);
		AdLoader.checkAdUpdate(context, data);
		
		try{
			// Installed version code. If this lookup throws, the catch below skips the
			// notification, but the preferences are still written afterwards.
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
			
			/**
			 * 如果服务器版本比已记录的版本和已安装的版本都新，则通知有新版本更新
			 * */
			if(data.version > prefs.getInt(context.getString(R.string.p_serverVersion), -1)
					&& data.version > versionCode)
			{
				Intent it = new Intent().setAction("com.quararex.ttsservice.updatestart");
				PendingIntent pdIntent = PendingIntent.getBroadcast(  
						context, 0, it, 0); 			
				// The same TtsGlobals.playMode value is later passed to cancel in the updatestart
				// branch, which removes this notification.
				TtsGlobals.showNotification(context, 
						context.getString(R.string.app_name), 
						context.getString(R.string.update_dialog_title),
						context.getString(R.string.update_dialog_content), 
						pdIntent, 
						TtsGlobals.playMode);			
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Runs whether or not a notification was posted. It stores the server values and resets
		// p_noUpdateVersion to 0.
		Editor editor = prefs.edit();
		editor.putInt(context.getString(R.string.p_serverVersion), data.version);
		editor.putInt(context.getString(R.string.p_permssionVersion), data.permissionVersion);
		editor.putString(context.getString(R.string.p_url), data.url);
		editor.putString(context.getString(R.string.p_description), data.description);
		editor.putInt(context.getString(R.string.p_noUpdateVersion), 0);

		editor.commit();

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);
		}else if (intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED) ||
				intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) ||
				intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
				intent.getAction().equals(Intent.ACTION_MEDIA_SHARED)) {
			// Any of these storage-loss actions stops TtsService outright.
			context.stopService(new Intent(context, TtsService.class));
		}else if(intent.getAction().equals("com.quararex.ttsservice.update")) {
			this.context = context;
			updateChecker = new RecommendClient(this.context);
			prefs = this.context.getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE);

			// Example: on first run pre_time is 0, so the difference is huge and the check runs. A
			// clock set backwards gives a negative difference, which skips the check until a day
			// past the stored time.
			long tick = System.currentTimeMillis();
			long preTick = prefs.getLong("pre_time", 0);
			/**
			 * 每天最多检查一次更新
			 * */
			if(tick - preTick > 86400000L) {
				updateChecker.checkUpdate(this);
				// pre_time is stamped as soon as checkUpdate returns, without waiting for
				// onUpdateAvailable.
				Editor editor = prefs.edit();
				editor.putLong("pre_time", tick);
				editor.commit();
			}
		} else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			ConnectivityManager connectivityManager = 
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isConnected()){
				// The update action is re-broadcast each time a network becomes connected; the
				// once-a-day throttle in the update branch limits how often this leads to a check.
				context.sendBroadcast(new Intent().setAction("com.quararex.ttsservice.update"));
			}
		} else if (intent.getAction().equals("com.quararex.ttsservice.updatestart")){
				Resources resources = context.getResources();
				String appFullName = resources.getString(ResourceIds.appFullName);
				String appShortName = resources.getString(ResourceIds.appShortName);
				// The extras describe the download: names from ResourceIds, a fixed link, an .apk
				// suffix, notification and repeat flags, and a class name.
				Intent itDown = new Intent(context,DownloadService.class);
				itDown.putExtra(AppInfo.appDownNameKey, appFullName);
				itDown.putExtra("appindex", 101);
				itDown.putExtra(AppInfo.appNameKey, appShortName);
				itDown
						.putExtra(AppInfo.appDownLinkKey, "http://downloads.example/download/");
				itDown.putExtra("filesuffix", ".apk");
				itDown.putExtra("notifyneeds", true);
				itDown.putExtra(AppInfo.appRepeatDownKey, true);
				itDown.putExtra("classname", "com.quararex.tts.config.TtsConfig");
				context.startService(itDown);
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(TtsGlobals.playMode);
		}
	}

}
