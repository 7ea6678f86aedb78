package com.quararex.recommend;

import android.content.Context;

import com.quararex.recommend.stat.StatAgent;

/**
 * Counts an uncaught exception as a "crash" event of the statistics, then hands it on to the
 * handler that was there before (or prints it, when there was none).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance = new CrashHandler();
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		// A second init must not wrap itself, or the earlier handler would become this one and
		// every crash would loop.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		// The event is counted first, since the handler it passes to may end the process.
		StatAgent.onEvent(context, StatAgent.EVENT_CRASH);
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
		else
			ex.printStackTrace();
	}
}
