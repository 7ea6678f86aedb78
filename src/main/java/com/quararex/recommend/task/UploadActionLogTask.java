/*
 * Uploads a snapshot of the statistics counters and takes what was sent off them once the server
 * accepts it. The caller takes getStatLogData, passes it to setUploadData and runs the task.
 * doTask adds it to the common form, HttpTask posts the form, and a 200 body goes to
 * parseResponse. A body that cannot be parsed, or any other resultCode, gives errcode 106.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.quararex.a.a.TaskCallback;
import com.quararex.a.c.HttpTask;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads the statistics (StatAgent's counters, with from_pos) as JSON in the form field "data".
 * Once the server has them (resultCode 0) the counts sent are taken off the counters and the upload
 * time is kept.
 */
public class UploadActionLogTask extends HttpTask {
	private String strData = "";

	public UploadActionLogTask(Context context, TaskCallback objcallback) {
		super(context, objcallback);
		nTaskType = TaskConst.TASKTYPE_UPLOADLOG;
		strUrl = "http://r.appstore.example/api/uploadlog";
	}

	public String getStatLogData() {
		return new JSONObject(context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE).getAll()).toString();
	}

	public void setUploadData(String data) {
		strData = data;
	}

	@Override
	protected Map doTask(Object[] params, Map map) {
		Bundle form = MiscUtil.getCommonParams(context);
		form.putString("data", strData);
		// Only this built form is posted; the parameters the task was run with are dropped.
		return super.doTask(new Object[] { form }, map);
	}

	@Override
	protected Map parseResponse(String httpResponseText) {
		Map map = new HashMap();
		map.put("tasktype", nTaskType);
		try {
			if (new JSONObject(httpResponseText).getInt("resultCode") == 0) {
				SharedPreferences prefs = context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				JSONObject sent = new JSONObject(strData);
				for (Iterator keys = sent.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					// Subtracting rather than clearing keeps counts made after the snapshot:
					// stored 7 and sent 5 leave 2, and zero or less removes the key.
					int left = prefs.getInt(key, 0) - sent.getInt(key);
					if (key.equals("from_pos"))
						continue;
					if (left > 0)
						editor.putInt(key, left);
					else
						editor.remove(key);
				}
				// Nothing is written before this point, so an exception in the loop leaves the
				// counters as they were.
				editor.commit();
				PrefUtil.setActionLogCacheTime(context);
				setErr(1, map);
				return map;
			}
		} catch (Exception e) {
		}
		setErr(106, map);
		return map;
	}
}
