package com.quararex.a.a;

import android.os.Bundle;

import com.quararex.a.Library;
import com.quararex.a.c.FileDownloadTask;
import com.quararex.a.c.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Task manager: runs each task on a worker thread of its own and keeps it under its id
 * (a download: its cookie) while it runs.
 */
public final class TaskManager {
	private static final TaskManager instance = new TaskManager();
	private final Map tasks = new HashMap();

	private TaskManager() {
	}

	public static TaskManager getInstance() {
		return instance;
	}

	/**
	 * Runs the task with its parameters (or null) in the background and hands the result to its
	 * callback: on the thread that set the library up (Library) when bUiThread, else on the worker.
	 */
	public static void run(final Task task, final Bundle params, final boolean bUiThread) {
		// The id is boxed as a Long, and getTask looks up with a Long as well, since an Integer
		// key would never match it.
		final Long id = Long.valueOf(task.getId());
		synchronized (instance.tasks) {
			instance.tasks.put(id, task);
		}
		new Thread() {
			public void run() {
				final Map result = task.execute(params);
				synchronized (instance.tasks) {
					// Removed only if still this task: a rerun under the same cookie has replaced
					// it and must stay listed.
					if (instance.tasks.get(id) == task)
						instance.tasks.remove(id);
				}
				// A null result or a missing callback ends the run without a call.
				if (result == null || task.objCallBack == null)
					return;
				if (!bUiThread) {
					task.objCallBack.doCallBack(result);
					return;
				}
				Library.getInstance().handler.post(new Runnable() {
					public void run() {
						task.objCallBack.doCallBack(result);
					}
				});
			}
		}.start();
	}

	/** Runs a download again under the cookie of its earlier run, in place of that run. */
	public static void rerun(int nCookie, FileDownloadTask task) {
		task.nCookie = nCookie;
		run(task, null, false);
	}

	/** The task running under this cookie, or null. */
	public Task getTask(int nCookie) {
		synchronized (tasks) {
			return (Task) tasks.get(Long.valueOf(nCookie));
		}
	}
}
