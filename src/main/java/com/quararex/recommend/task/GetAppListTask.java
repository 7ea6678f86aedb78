/*
 * Fetches the app list, parses its "topData" and "others" arrays into one AppInfoList, sets each
 * app's install status through the PackageManager, then saves the list and stamps its cache time.
 * The result map always holds the task type and an error code: 1 on success, 106 when the body is
 * not JSON, either array is missing, or an element is not an object. An element that is an object
 * but lacks a field is skipped rather than failing the task.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.quararex.a.a.TaskCallback;
import com.quararex.a.c.HttpGetTask;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.util.PrefUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAppListTask extends HttpGetTask {

	public GetAppListTask(Context context, TaskCallback objcallback) {
		super(context, objcallback);
		nTaskType = TaskConst.TASKTYPE_GETAPPLIST;
		strUrl="http://r.appstore.example/api/toplistupdatelist";
	} 
	
	/**
	 * Returns null when jsonObj is null or any required field is missing or mistyped; only the
	 * version code has a fallback. The icon bitmap comes from the local database, looked up by the
	 * icon path prefixed with the resource host.
	 */
	public static AppInfo parseJsonForAppInfo(JSONObject jsonObj){
		AppInfo appInfo=null;
		
		try{
			if (jsonObj != null){
				// 全部解析成功后才返回，失败时返回null
				AppInfo parsedInfo=new AppInfo();
				parsedInfo.pkgName=jsonObj.getString("appPkgName");
				parsedInfo.appId  =jsonObj.getString("appid");
				parsedInfo.name   =jsonObj.getString("appName");
				parsedInfo.desc  =jsonObj.getString("appDesc");
				parsedInfo.author   =jsonObj.getString("appauthor");
				parsedInfo.iconUrl  =jsonObj.getString("appIconPath");
				parsedInfo.iconBitmap=DataCenter.getInstance().getDB().getImageInfo("http://res.appstore.example" + parsedInfo.iconUrl);
				parsedInfo.screenShotUrl  =jsonObj.getString("appPicturePath");
				
				parsedInfo.downloadNum   =jsonObj.getInt("appDownNum");
				parsedInfo.pkgSize       =jsonObj.getString("appSize");
				
				// Version code is optional: any exception leaves it at 0.
				try {
					parsedInfo.pkgVersionCode =jsonObj.getInt("appPkgVersionCode");
				} catch (Exception e) { 
					parsedInfo.pkgVersionCode = 0;
				}
				parsedInfo.pkgVersionName =jsonObj.getString("appPkgVersionName");
				
				parsedInfo.downloadUrl   =jsonObj.getString("appDownPath");
				parsedInfo.language		=jsonObj.getString("appLanguage");
				parsedInfo.createTime		=jsonObj.getString("appCreateTime");
				parsedInfo.sortNo=jsonObj.getInt("appSortNO");
				// Assigned only after every field is read, so a half-filled object is never
				// returned.
				appInfo=parsedInfo;
			}
		}catch (JSONException e) {
			Log.d("Rmd1.0.3", e.getMessage());
		}
		return appInfo;
	}

	@Override
	protected Map parseResponse(String httpResponseText) {
		Map map = new HashMap();
		map.put("tasktype", nTaskType);
		map.put("errcode", 1);
		
		JSONObject jsonData;		
		try {
			jsonData = new JSONObject(httpResponseText);
		}catch(Exception e){
			setErr(106, map);
			return map;
		}
		
		AppInfo tempAppInfo=null;
		// Apps from both arrays go into this one list, topData first.
		AppInfoList list=new AppInfoList();
		PackageManager pm = context.getPackageManager();
	
		JSONArray jsonArray;
		
		try{
			jsonArray = jsonData.getJSONArray("topData");
			if(jsonArray!=null){
				int len = jsonArray.length();				
				for(int i=0;i<len;i++){
					tempAppInfo=parseJsonForAppInfo(jsonArray.getJSONObject(i));
					if (tempAppInfo!=null){
						tempAppInfo.setInstallStatus(context, pm);
						list.addAppInfo(tempAppInfo);	
					}
				}
			}
		}catch(JSONException e){
			Log.d("Rmd1.0.3", e.getMessage());
			setErr(106, map);
			return map;
		}
		
		// A failure here returns 106 before saving, so apps already parsed from topData are
		// dropped too.
		try{
			jsonArray = jsonData.getJSONArray("others");
			if(jsonArray!=null){
				int len = jsonArray.length();				
				for(int i=0;i<len;i++){
					tempAppInfo=parseJsonForAppInfo(jsonArray.getJSONObject(i));
					if (tempAppInfo!=null){
						tempAppInfo.setInstallStatus(context, pm);
						list.addAppInfo(tempAppInfo);	
					}
				}
			}
		}catch(JSONException e){
			Log.d("Rmd1.0.3", e.getMessage());
			setErr(106, map);
			return map;
		}
		
		//保存获得的AppInfoList
		AppManager.saveAppList(context, list);
		//设置缓存时间
		PrefUtil.setAppListCacheTime(context);
		
		setErr(1, map);
		return map;
	}

}
