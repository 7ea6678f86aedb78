package com.quararex.a.a;

import java.util.Map;

/**
 * Receives a task's result: "tasktype", "errcode" (1 = success, other codes: a.a.a) and, by task,
 * "path" and "appkey".
 */
public interface b {
	void doCallBack(Map map);
}
