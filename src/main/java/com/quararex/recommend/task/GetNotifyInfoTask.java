/*
 * Queries the server for a notice. When resultCode is 0 it stores the server timestamp in
 * preferences and in the file nt.rc, and if both msg and url are non-blank it posts an auto-cancel
 * notification that opens the url. The errcode is 1 on success and 106 for a non-zero resultCode
 * or any exception.
 */
package com.quararex.recommend.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.quararex.a.a.TaskCallback;
import com.quararex.a.c.HttpTask;
import com.quararex.a.d.TextUtil;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetNotifyInfoTask extends HttpTask {

	public GetNotifyInfoTask(Context context, TaskCallback objcallback) {
		super(context, objcallback);
		nTaskType=TaskConst.TASKTYPE_GETNOTIFYCONTENT;
		strUrl="http://r.appstore.example/api/queryNotify";
	}

	@Override
	protected Map parseResponse(String httpResponseText) {
		Log.d("Rmd1.0.3",this.getClass().getName());
		Log.d("Rmd1.0.3",httpResponseText);
		
		Map map = new HashMap();
		map.put("tasktype", nTaskType);
		map.put("errcode", 1);
		
		/**
		 * 不管解析是否成功，都设置下次读取通知的时间
		 */
		PrefUtil.setNotifyCacheTime(context);	//设置Notify的cache时间戳
		
		JSONObject jsonObj;
		try {
			jsonObj=new JSONObject(httpResponseText);
			int resultCode    =jsonObj.getInt("resultCode");
			if (resultCode==0){
				
				/**
				 * 保存服务端发来的timestamp，同时写入rc目录下的文件
				 */
				String timestamp=jsonObj.getString("timestamp");
				PrefUtil.setNotifyCacheTimestamp(context, timestamp);//保存时间戳
				// Written before msg and url are read, so a missing msg keeps the timestamp yet
				// returns 106.
				MiscUtil.writeFile(timestamp, "nt.rc");
				/**
				 * 获取通知内容
				 */
				String strNotifyContent=jsonObj.getString("msg");
				String strNotifyUrl=jsonObj.getString("url");
				
				if ((!TextUtil.isBlank(strNotifyContent))
						&&(!TextUtil.isBlank(strNotifyUrl))){
					
					Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(strNotifyUrl));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					
				    String strTitle = context.getString(MiscUtil.getStringResIDByName(context, "rc_sys_notify"));
				    Notification notification = new Notification(MiscUtil.getDrawableResIDByName(context, "sdw_recommend_notify_icon"), strTitle, System.currentTimeMillis());			
				    notification.defaults |= Notification.DEFAULT_LIGHTS; 
				    notification.flags=Notification.FLAG_AUTO_CANCEL;
				    
				    notification.setLatestEventInfo(context, strTitle, strNotifyContent, contentIntent);
				    NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				    // The fixed id 0 makes each new notice replace the previous one from this
				    // task.
				    nm.notify(0, notification);
				}
				
				
			}else{
				setErr(106, map);
				return map;
			}
		}catch(Exception e){
			setErr(106, map);
			return map;
		}
		
		setErr(1, map);
		return map;
	}

}
