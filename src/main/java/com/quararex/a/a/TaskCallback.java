package com.quararex.a.a;

import java.util.Map;

/**
 * Receives a task's result: "tasktype", "errcode" (1 = success, other codes: ErrorCodes) and, by task,
 * "path" and "appkey".
 */
public interface TaskCallback {
	/**
	 * Called once for each run that returns a map; TaskManager.run decides on which thread.
	 */
	void doCallBack(Map map);
}
