/*
 * Uploads one JSON description of the phone and records when the server took it. The caller builds
 * the JSON with getAppInfoData, passes it to setUploadData and runs the task. doTask puts it
 * beside the common parameters as the field "data", and HttpTask posts the form. A 200 body whose
 * resultCode is 0 gives errcode 1. Any other code, or a body that cannot be parsed, gives 106 and
 * leaves "tj.rc" untouched.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.os.Bundle;

import com.quararex.a.a.TaskCallback;
import com.quararex.a.c.HttpTask;
import com.quararex.recommend.model.phoneinfo.DeviceInfo;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.model.phoneinfo.ScreenInfo;
import com.quararex.recommend.util.MiscUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads the phone's data (device, network, screen) as JSON in the form field "data". Once the
 * server has it (resultCode 0) the time is written to "tj.rc", which AppManager reads to upload
 * once a week.
 */
public class UploadAppInfoTask extends HttpTask {
	private String strData = "";

	public UploadAppInfoTask(Context context, TaskCallback objcallback) {
		super(context, objcallback);
		nTaskType = TaskConst.TASKTYPE_UPLOADAPPINFO;
		strUrl = "http://r.appstore.example/api/uploadappinfo";
	}

	public String getAppInfoData() {
		DeviceInfo device = DeviceInfo.getInstance();
		NetInfo net = NetInfo.getInstance();
		Map data = new HashMap();
		data.put("brand", device.getBrand());
		data.put("model", device.getModel());
		data.put("osver", device.getAndroidOSVer());
		data.put("sdkver", device.getSDKVer());
		data.put("operator", net.getOperatorName());
		data.put("nettype", net.getNetworkType());
		data.put("netname", net.getNetworkName());
		data.put("screen", ScreenInfo.getInstance().getMetricsString());
		return new JSONObject(data).toString();
	}

	public void setUploadData(String data) {
		strData = data;
	}

	@Override
	protected Map doTask(Object[] params, Map map) {
		Bundle form = MiscUtil.getCommonParams(context);
		form.putString("data", strData);
		return super.doTask(new Object[] { form }, map);
	}

	@Override
	protected Map parseResponse(String httpResponseText) {
		Map map = new HashMap();
		// This map replaces the one HttpTask.doTask filled, so the task type has to be set again.
		map.put("tasktype", nTaskType);
		try {
			if (new JSONObject(httpResponseText).getInt("resultCode") == 0) {
				// The time is kept as epoch milliseconds in decimal.
				MiscUtil.writeFile(String.valueOf(System.currentTimeMillis()), "tj.rc");
				setErr(1, map);
				return map;
			}
		} catch (Exception e) {
		}
		setErr(106, map);
		return map;
	}
}
