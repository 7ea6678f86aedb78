package com.quararex.a.a;

import android.os.Bundle;

import com.quararex.a.a_2;
import com.quararex.a.c.a;
import com.quararex.a.c.c;

import java.util.HashMap;
import java.util.Map;

/**
 * Task manager: runs each task on a worker thread of its own and keeps it under its id
 * (a download: its cookie) while it runs.
 */
public final class e {
	private static final e instance = new e();
	private final Map tasks = new HashMap();

	private e() {
	}

	public static e a() {
		return instance;
	}

	/**
	 * Runs the task with its parameters (or null) in the background and hands the result to its
	 * callback: on the thread that set the library up (a_2) when bUiThread, else on the worker.
	 */
	public static void a(final a task, final Bundle params, final boolean bUiThread) {
		final Long id = Long.valueOf(task.getId());
		synchronized (instance.tasks) {
			instance.tasks.put(id, task);
		}
		new Thread() {
			public void run() {
				final Map result = task.execute(params);
				synchronized (instance.tasks) {
					if (instance.tasks.get(id) == task)
						instance.tasks.remove(id);
				}
				if (result == null || task.objCallBack == null)
					return;
				if (!bUiThread) {
					task.objCallBack.doCallBack(result);
					return;
				}
				a_2.a().handler.post(new Runnable() {
					public void run() {
						task.objCallBack.doCallBack(result);
					}
				});
			}
		}.start();
	}

	/** Runs a download again under the cookie of its earlier run, in place of that run. */
	public static void a(int nCookie, c task) {
		task.nCookie = nCookie;
		a(task, null, false);
	}

	/** The task running under this cookie, or null. */
	public a b(int nCookie) {
		synchronized (tasks) {
			return (a) tasks.get(Long.valueOf(nCookie));
		}
	}
}
