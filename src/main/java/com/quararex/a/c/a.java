package com.quararex.a.c;

import android.content.Context;
import android.os.Bundle;

import com.quararex.a.a.b;

import java.util.HashMap;
import java.util.Map;

/**
 * A task: the task manager (a.a.e) runs doTask on a worker thread and hands the map it returns to
 * objCallBack.
 */
public abstract class a {
	public Context context;
	public b objCallBack;
	protected int nTaskType;
	protected volatile boolean bCancel = false;

	public a(Context context, b objCallBack) {
		this.context = context;
		this.objCallBack = objCallBack;
	}

	/** Runs the task with its parameters (null for none); called by the task manager. */
	public Map execute(Bundle params) {
		return doTask(new Object[] { params }, new HashMap());
	}

	protected abstract Map doTask(Object[] params, Map map);

	/** The key under which the task manager keeps the task while it runs. */
	public long getId() {
		return hashCode();
	}

	public void cancelTask() {
		bCancel = true;
	}

	protected void setErr(int nErrCode, Map map) {
		map.put("errcode", nErrCode);
	}
}
