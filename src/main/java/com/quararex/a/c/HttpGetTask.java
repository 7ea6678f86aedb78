package com.quararex.a.c;

import android.content.Context;

import com.quararex.a.a.TaskCallback;

/**
 * An HTTP task that sends its parameters in the query of a GET to strUrl.
 */
public abstract class HttpGetTask extends HttpTask {
	public HttpGetTask(Context context, TaskCallback objCallBack) {
		super(context, objCallBack);
		// bPost is read only when doTask runs, so setting it after super() is in time.
		bPost = false;
	}
}
