/*
 * Downloads an app package through the inherited file download, mirrors its progress in a
 * status-bar notification and in the shared download list held by DataCenter, and sends statistics
 * events. The callbacks read strAppId, strTitle and appInfo as filled by setAppKey; until it is
 * called they stay empty or null, so lookups use an empty key and no download or update events are
 * sent. OnBeginTask builds the notification and starts an UpdateThread, and OnNotifyProcess stores
 * the latest percentage in ratio, which that thread copies into the notification each second.
 * OnFailed, OnFinishedTask and cancelTask set bExistNotifyThread to stop the thread, and the end
 * state goes to DataCenter, the database and hourly preference entries.
 */
package com.quararex.recommend.task;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

import com.quararex.a.a.TaskCallback;
import com.quararex.a.c.FileDownloadTask;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.recommend.util.MiscUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadAppFileTask extends FileDownloadTask {

	/**
	 * Key for the DownloadInfo entry and the database row, and the id sent with statistics events.
	 */
	protected String strAppId="";
	protected String strTitle="";
	protected Bitmap logoBitmap=null;
	/**
	 * Byte count at the last database write; OnNotifyProcess writes again only after more than 100
	 * KB has arrived since.
	 */
	protected long nCurrentFinishedSize = 0;
	/**
	 * Its installStatus picks download (1) or update (0) events; any other value, or null, sends
	 * none.
	 */
	protected AppInfo appInfo=null;
	protected int nCurrentNotifyProcessPercent=0;
	
	public static final String APK_DOWNLOAD_KEY_BITMAP = "bitmap";
	public static final String APK_DOWNLOAD_KEY_TITLE = "title";
	public static final String APK_DOWNLOAD_KEY_APPKEY = "appkey";
	
	/**
	 * Latest percentage, written by the download callback and read by UpdateThread on its own
	 * thread.
	 */
	AtomicInteger ratio=new AtomicInteger(0);
	private UpdateThread mUpdateThread;
	/**
	 * Set true on failure, finish or cancel; UpdateThread checks it on each pass and exits.
	 */
	boolean bExistNotifyThread=false;
	
	public DownloadAppFileTask(Context context, TaskCallback objcallback) {
		super(context, objcallback);
		nTaskType = TaskConst.TASKTYPE_DOWNLOADAPKFILE;
	}

	/**
	 * Prefers a non-blank app name and falls back to the downloaded file name.
	 */
	final String getShowText(){	
		String ret=strDownloadFileName;
		if(appInfo!=null && appInfo.name!=null && !(appInfo.name.trim().equalsIgnoreCase(""))){
			ret=appInfo.name;
		}
		return ret;
	}
	
	/**
	 * Maps an error code to a failure event with a download_ or update_ prefix; for example 109
	 * during an update sends update_failed_no_space. Codes not listed send nothing.
	 */
	private void recordState(boolean isDownload, int errCode){
		if(isDownload){	//为下载情况
			if(errCode==103 || errCode==105){
				StatAgent.onEvent(context, "download_failed_no_network");
			}else if(errCode==109 || errCode==104){
				StatAgent.onEvent(context, "download_failed_no_space");
			}else if(errCode==2){
				StatAgent.onEvent(context, "download_failed_cancel");
			}else if(errCode==107){
				StatAgent.onEvent(context, "download_no_file");
			}else if(errCode==202){
				StatAgent.onEvent(context, "download_server_error");
			}
		}else{	//为更新情况
			if(errCode==103 || errCode==105){
				StatAgent.onEvent(context, "update_failed_no_network");
			}else if(errCode==109 || errCode==104){
				StatAgent.onEvent(context, "update_failed_no_space");
			}else if(errCode==2){
				StatAgent.onEvent(context, "update_failed_cancel");
			}else if(errCode==107){
				StatAgent.onEvent(context, "update_no_file");
			}else if(errCode==202){
				StatAgent.onEvent(context, "update_server_error");
			}
		}
	}
	
	/**
	 * Also reports errcode 110 with the task type through the callback; nothing is sent when no
	 * callback is set.
	 */
	@Override
	public void OnAlreadyDownload(String strFileUrl) {
		super.OnAlreadyDownload(strFileUrl);	
		
		//需要通过onCallBack返回状态
		if(objCallBack !=null){
			Map map=new HashMap();
			map.put("tasktype", nTaskType);
			map.put("errcode", 110);
			objCallBack.doCallBack(map);
		}		
	}
	
	@Override
	public void OnBeginTask(String strFileUrl, long nFileDownloadedSize, String strLocalPath) {
		// Clears any notification still shown under nCookie, so a resumed task replaces it instead
		// of stacking a second one.
		updateNotificationManager.cancel(nCookie);
		updateNotification.icon = android.R.drawable.stat_sys_download;
        updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
        updateNotification.tickerText = "正在下载"+getShowText();
        
        updateNotification.contentView = new RemoteViews(context.getPackageName(), MiscUtil.getLayoutResIDByName(context, "sdw_recommend_notification"));
        // Part of the file already present on resume, e.g. 3 MB of 12 MB gives 25.
        int progress=(int)(100*nFileDownloadedSize/nTotalSize);
        updateNotification.contentView.setTextViewText(MiscUtil.getIdResIDByName(context, "rc_title"), getShowText());
        updateNotification.contentView.setProgressBar(MiscUtil.getIdResIDByName(context, "rc_progress_bar"), 100, progress, false);
        updateNotification.contentView.setTextViewText(MiscUtil.getIdResIDByName(context, "rc_progress_text"), ""+progress+"%");
        
        Intent addapk=new Intent(context, DownloadActivity.class);
	    addapk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // Using nCookie as the request code keeps each download's PendingIntent separate under
	    // FLAG_UPDATE_CURRENT.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, nCookie, addapk, PendingIntent.FLAG_UPDATE_CURRENT);	    
	    updateNotification.contentIntent = contentIntent;	
		updateNotificationManager.notify(nCookie, updateNotification);
		
		//记录点击统计
		if(appInfo!=null){
			// The click event is sent every time the task begins, resumes included; the continue
			// events below are added only when part of the file already exists.
			if(appInfo.installStatus==1){	//为下载
				StatAgent.onEvent(context.getApplicationContext(), "click_download", strAppId);				
			}else if(appInfo.installStatus==0){	//为更新
				StatAgent.onEvent(context.getApplicationContext(), "click_update", strAppId);				
			}
		}
		
		if(nFileDownloadedSize>0 && appInfo!=null){
			if(appInfo.installStatus==1){	//为下载
				StatAgent.onEvent(context, "download_continue");
			}else if(appInfo.installStatus==0){	//为更新
				StatAgent.onEvent(context, "update_continue");
			}
		}
		
		// Started only after contentView exists, because the thread writes into that view.
		mUpdateThread=new UpdateThread(this);
		mUpdateThread.start();
		
		//添加DownloadInfo状态到DataCenter
		DownloadInfoList list=DataCenter.getInstance().listDownload;
		if(list!=null){
			DownloadInfo existing=list.getDownloadInfoByUrl(strFileUrl);
			// A matching URL reuses the entry and only resets its status, so resuming never adds a
			// duplicate; its other fields keep their old values.
			if(existing!=null){	//若已存在
				existing.nStatus=0;
				return;
			}			
		}
		DownloadInfo info=new DownloadInfo();
		info.nCookie=nCookie;
		info.strAppKey=strAppId;
		info.nStatus=0;
		info.strFileName=strDownloadFileName;
		info.nFileSize=nTotalSize;
		info.nFileDownloadedSize=nFileDownloadedSize;
		info.nDownloadTime=System.currentTimeMillis();
		info.strFileUrl=strFileUrl;
		// A null path is stored as an empty string.
		if(strLocalPath==null){
			info.strLocalPath="";
		}else{
			info.strLocalPath=strLocalPath;
		}		
		info.strFileTitle=strTitle;		
		info.bitmap=logoBitmap;
		DataCenter.getInstance().listDownload.addDownloadInfo(info);
	}

	
	@Override
	public void OnFailed(int nErrCode) {
		super.OnFailed(nErrCode);
		// Statuses set by this class are 0 while running, 3 on failure and 2 on finish.
		bExistNotifyThread=true;
		//修改DownloadInfo状态到DataCenter
		DownloadInfo info=DataCenter.getInstance().listDownload.getDownloadInfo(strAppId);
		if(info!=null){
			info.nStatus=3;
		}
		
		// One entry per app per hour: failure writes 0 and success writes 1 under the same key, so
		// the last outcome in that hour wins.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH");
		String key = format.format(new Date()) + '|';
		
		if(appInfo!=null){
			if(appInfo.installStatus==1){	//为下载
				StatAgent.onEvent(context, "download_fail", strAppId);
				recordState(true, nErrCode);
				//记录下载成功的状态
				key += "download_app_success" + '-' + appInfo.appId;
				
				context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE).edit().putInt(
						key, 0).commit(); 
			}else if(appInfo.installStatus==0){	//为更新
				StatAgent.onEvent(context, "update_fail", strAppId);
				recordState(false, nErrCode);
				//记录更新成功的状态
				key += "update_app_success" + '-' + appInfo.appId;
				
				context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE).edit().putInt(
						key, 0).commit(); 				
			}
		}
	}

	@Override
	public void OnFinishedTask(String strLocalPath) {
		super.OnFinishedTask(strLocalPath);
		bExistNotifyThread=true;
		File file=new File(strLocalPath);
        Uri uri = Uri.fromFile(file);
        Intent Installer = new Intent(Intent.ACTION_VIEW);
        Installer.setDataAndType(uri,"application/vnd.android.package-archive");
        // Tapping the finished notification opens the installer on the downloaded file.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, Installer, 0); 

        // If both title and file name are empty, the progress layout is posted again unchanged.
        if(strTitle!=null&&!strTitle.equalsIgnoreCase("")){
        	updateNotification.setLatestEventInfo(context, strTitle, "下载完成，点击安装", contentIntent);
        }else if(strDownloadFileName!=null&&!strDownloadFileName.equalsIgnoreCase("")){
        	updateNotification.setLatestEventInfo(context,strDownloadFileName, "下载完成，点击安装", contentIntent);
        }        
        updateNotificationManager.notify(nCookie, updateNotification);   
        
        //修改DownloadInfo状态到DataCenter及修改数据库中的文件路径
        DownloadInfo info=DataCenter.getInstance().listDownload.getDownloadInfo(strAppId);
        // Only at finish is the entry saved to the database, with its final local path.
        if(info!=null){
        	info.nStatus=2;
        	info.strLocalPath=strLocalPath;
        	DataCenter.getInstance().getDB().addDownloadInfo(info);
        }
        
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH");
		String key = format.format(new Date()) + '|';
        SharedPreferences spf = context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE);
        
		if(appInfo!=null){
			if(appInfo.installStatus==1){	//为下载
				StatAgent.onEvent(context, "download_success", strAppId);

				key += "download_app_success" + '-' + appInfo.appId;
				spf.edit().putInt(key, 1).commit();
			}else if(appInfo.installStatus==0){	//为更新
				StatAgent.onEvent(context, "update_success", strAppId);	
				
				key += "update_app_success" + '-' + appInfo.appId;
				spf.edit().putInt(key, 1).commit();
			}
		}
		
	}

	@Override
	public void OnNotifyProcess(long nFileDownloadedSize) {
		// Integer division truncates: 5,000 of 12,000 bytes gives 41.
		int progress=(int)(100*nFileDownloadedSize/nTotalSize);
		ratio.set(progress); 
		
		// The shared entry's byte count changes only when the whole percentage changes.
		if(nCurrentPercent!=progress){
			DownloadInfo info=DataCenter.getInstance().listDownload.getDownloadInfo(strAppId);
			if(info!=null){
				info.nFileDownloadedSize=nFileDownloadedSize;	//添加DownloadInfo的已经下载的文件大小
			}		
			nCurrentPercent=progress;
		}
		
		// Example: last write at 200,000 bytes, now 302,500; the gap of 102,500 exceeds 102,400,
		// so the row is updated.
		if(nFileDownloadedSize - nCurrentFinishedSize > 100 * 1024 ){	//大于100k就更新数据库
			DataCenter.getInstance().getDB().updateDownloadInfo(strAppId, nFileDownloadedSize);
			nCurrentFinishedSize=nFileDownloadedSize;
		}
		
		
	}

	@Override
	public void cancelTask() {
		super.cancelTask();
		bExistNotifyThread=true;
	}

	/**
	 * Builds the callback map with task type and app key. A missing errcode becomes 200; codes 1
	 * and 110 need a "path", and without one the code becomes 201; other codes pass through.
	 */
	@Override
	protected Map process(Map map) {
		Map retMap = new HashMap(); 

		retMap.put("tasktype", nTaskType);
		retMap.put("appkey", strAppId);
		
		Object objCode = map.get("errcode");
		Integer nCode;
		if(objCode == null){
			nCode = 200;
			setErr(nCode,retMap);
		}
		else{
			nCode = (Integer)objCode;
		
		if(nCode == 1 || nCode == 110){
			String strLocalPath = (String)map.get("path");
			if(strLocalPath == null){
				nCode = 201;
				setErr(nCode,retMap);				
			}
			else{
				setErr(nCode,retMap);
				retMap.put("path", strLocalPath);
			}
		}
		else{			
			setErr(nCode,retMap);			
		}
		}
			
		return retMap;
	}

	public void setAppBitmap(Bitmap bitmap){
		logoBitmap=bitmap;
	}
	
	/**
	 * Also sets the PendingIntent the base class uses to open DownloadActivity.
	 */
	public void setAppKey(String strAppKeyID, String strAppKeyTitle){
		strAppId=strAppKeyID;
		strTitle=strAppKeyTitle;
		appInfo=DataCenter.getInstance().listAppInfo.getAppInfo(strAppId);
		
		Intent intent=new Intent(context, DownloadActivity.class);		
		setPendingIntent(intent);
	}
	
}
