package com.quararex.a.c;

import android.content.Context;
import android.os.Bundle;

import com.quararex.a.a.TaskCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * A task: the task manager (TaskManager) runs doTask on a worker thread and hands the map it returns to
 * objCallBack.
 */
public abstract class Task {
	public Context context;
	public TaskCallback objCallBack;
	protected int nTaskType;
	/**
	 * Volatile because cancelTask is called from another thread while doTask reads the flag on the
	 * worker.
	 */
	protected volatile boolean bCancel = false;

	public Task(Context context, TaskCallback objCallBack) {
		this.context = context;
		this.objCallBack = objCallBack;
	}

	/** Runs the task with its parameters (null for none); called by the task manager. */
	public Map execute(Bundle params) {
		// Each run starts from a fresh empty map, which doTask fills and returns.
		return doTask(new Object[] { params }, new HashMap());
	}

	protected abstract Map doTask(Object[] params, Map map);

	/** The key under which the task manager keeps the task while it runs. */
	public long getId() {
		// By default this is the object's hash code; FileDownloadTask returns its cookie instead.
		return hashCode();
	}

	public void cancelTask() {
		bCancel = true;
	}

	protected void setErr(int nErrCode, Map map) {
		map.put("errcode", nErrCode);
	}
}
