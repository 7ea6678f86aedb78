/*
 * Writes one AppInfo, given through setAppInfo, to the database when run; without one it does
 * nothing, and the map is returned unchanged.
 */
package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.a.a.TaskCallback;
import com.quararex.a.c.Task;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;

import java.util.Map;

public class SaveAppInfoToDBTask extends Task {

	private AppInfo appInfo=null;
	
	public SaveAppInfoToDBTask(Context context, TaskCallback objcallback) {
		super(context, objcallback);
		nTaskType=TaskConst.TASKTYPE_SAVEAPPTODB;
	}

	@Override
	protected Map doTask(Object[] params, Map map) {
		if (appInfo!=null){
			DataCenter.getInstance().getDB().addAppInfo(appInfo);
		}
		return map;
	}

	@Override
	public long getId() {
		if (appInfo!=null){
			return ("SaveAppInfoToDBTask"+appInfo.appId).hashCode();
		}else{
			return 0;
		}
	}

	public void setAppInfo(AppInfo info){
		appInfo=info;
	}
	
}
