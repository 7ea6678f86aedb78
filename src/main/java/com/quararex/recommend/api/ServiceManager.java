/*
 * Runs the background jobs on one shared Timer: a daily action-log upload starting after a day, a
 * one-off app-info upload that reschedules itself weekly, and an immediate notify check.
 * stopService cancels the timer and sets it to null.
 */
package com.quararex.recommend.api;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import java.util.Timer;

public class ServiceManager {
	private static final boolean IS_DEBUG = false;
	
	private static final long TIMER_UPLOADSTATINFOTASK_PERIOD = IS_DEBUG ? 5*60*1000 : 1*24*60*60*1000;
	/**
	 * In release builds the upload falls 2 to 7 hours after midnight of a random day.
	 */
	private static final long TIMER_TASK_TIME_FROM = IS_DEBUG ? 3*60*1000 : 2*60*60*1000;		// 随机时间的起始偏移
	private static final long TIMER_TASK_TIME_LENTH = IS_DEBUG ? 5*60*1000 : 5*60*60*1000;		// 多少时间内随机
	
	private static final long FIRST_UPLOADSTATINFOTASK_DELAY = IS_DEBUG ? 5*60*1000 : 24*60*60*1000;	// 1天后上传
	private static final long FIRST_UPLOADAPPINFOTASK_DELAY = IS_DEBUG ? 5*60*1000 : 24*60*60*1000;	// 1天后上传
	private static final long FIRST_NOTIFYADTASK_DELAY = IS_DEBUG ? 60*1000 : 0;	// 立即获取
	
	static Timer mTimer = null;
	
	static long getNextUploadDelay(long currentTime) {
		Time time = new Time();
		time.set(currentTime);
		
		// time.weekDay: 0 to 6
		int randWeekday = (int)(Math.random() * 7);	// 0 to 6
		long delay = randWeekday * 24*60*60*1000 + (long)(Math.random() * TIMER_TASK_TIME_LENTH) + TIMER_TASK_TIME_FROM;	// 上传日期+时间
		time.set(time.monthDay, time.month, time.year);	// 置为日期0:0
		// Midnight today plus (7 - weekDay) days gives the coming Sunday 0:00. Example: Wednesday
		// 10:00, randWeekday 2 and a 1 h random part give Tuesday 03:00, a delay of 5 days 17
		// hours.
		delay += time.toMillis(true) + (7 - time.weekDay)*24*60*60*1000 - currentTime;	// 当前时间到上传时间差
		
		return delay;
	}
	
	protected static void startService(Context context) {
		Log.d("Rmd1.0.3", "recommend-----startService-----");
		if (mTimer == null)
			mTimer = new Timer();
		
		// Only the stat task repeats; each call adds another set of tasks to the same Timer.
		mTimer.schedule(new UploadStatInfoTask(context), FIRST_UPLOADSTATINFOTASK_DELAY, TIMER_UPLOADSTATINFOTASK_PERIOD);
		mTimer.schedule(new UploadAppInfoTask(context), FIRST_UPLOADAPPINFOTASK_DELAY);
		mTimer.schedule(new NotifyAdTask(context), FIRST_NOTIFYADTASK_DELAY);
	}
	
	protected static void stopService(Context context) {
		Log.d("Rmd1.0.3", "recommend-----stopService-----");
		if (mTimer != null)
		{
			// A cancelled Timer cannot be reused, so it is dropped for startService to replace.
			mTimer.cancel();
			mTimer = null;
		}
	}

}
