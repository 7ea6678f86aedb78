/*
 * Fetches package names, adds each to DataCenter.listPkgNames and stores them in preferences as
 * one '|'-joined string with a cache time; errcode is 1 on success, 106 on bad JSON.
 */
package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.a.a.TaskCallback;
import com.quararex.a.c.HttpTask;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.util.PrefUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAppNameListTask extends HttpTask {

	public GetAppNameListTask(Context context, TaskCallback objcallback) {
		super(context, objcallback);
		nTaskType=TaskConst.TASKTYPE_GETAPPNAMELIST;
		 strUrl="http://r.appstore.example/api/packagelist";
	}

	@Override
	protected Map parseResponse(String httpResponseText) {
		Map map = new HashMap();
		map.put("tasktype", nTaskType);
		map.put("errcode", 1);
		
		JSONObject jsonData ;
		try {
			jsonData = new JSONObject(httpResponseText);
		}catch(Exception e){
			setErr(106, map);
			return map;
		}
		
		JSONArray listPkgName;
		try {
			listPkgName = jsonData.getJSONArray("data");
		}catch(JSONException e){
			setErr(106, map);
			return map;
		}
		
		String sTemp;
		JSONObject jsonItem;
		StringBuffer sb=new StringBuffer();
		try{
			// Names enter DataCenter as parsed, so a later bad element leaves earlier names in the
			// shared list while preferences stay unchanged. Example: "a","b" becomes "a|b".
			for(int i=0;i<listPkgName.length();i++){
				jsonItem=listPkgName.getJSONObject(i);
				if (jsonItem!=null){
					sTemp=jsonItem.getString("appPkgName");
					if (sb.length()>0)
						sb.append("|");
					sb.append(sTemp);
					
					DataCenter.getInstance().listPkgNames.add(sTemp); 
				}
			}
		}catch(JSONException e){
			setErr(106, map);
			return map;
		}
		
		// An empty array leaves the stored list and cache time untouched but still returns 1.
		if(sb.length()>0){
			PrefUtil.writeAppNameList(context, sb.toString());
			PrefUtil.setAppNameListCacheTime(context);
		}		
		
		setErr(1, map);
		return map;
	}
}
