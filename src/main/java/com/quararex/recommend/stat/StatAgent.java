/*
 * Counts named usage events per hour in private shared preferences. Each event adds a count to one
 * integer stored under a key that joins the current hour with the event tag and an optional
 * sub-tag. The three short overloads fill in defaults and pass everything to the four-argument
 * form. That form checks its input, builds the key and writes the new total.
 */
package com.quararex.recommend.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class StatAgent {
	/**
	 * Event tag names that callers pass as tag1 to onEvent.
	 */
	public static final String EVENT_INTO_LISTACTIVITY_TAG = "into_listActivity";
	public static final String EVENT_DETAIL_LOADING_TAG = "detail_loadtime";
	public static final String EVENT_INTO_DETAILACTIVITY_TAG = "into_detailActivity";
	public static final String EVENT_INTO_WHICH_DETAIL_TAG = "into_whichDetail";
	public static final String EVENT_LIST_LOADING_TAG = "list_loadtime";
	public static final String EVENT_CLICK_DOWNLOAD_TAG = "click_download";
	public static final String EVENT_CLICK_UPDATE_TAG = "click_update";
	public static final String EVENT_UPDATE_FAIL_NO_WORK_TAG = "update_failed_no_network";
	public static final String EVENT_UPDATE_FAIL_CANEL_TAG = "update_failed_cancel";
	public static final String EVENT_UPDATE_FAIL_NO_SPACE_TAG = "update_failed_no_space";
	public static final String EVENT_UPDATE_FAIL_FILENOTEXIST_TAG = "update_no_file";
	public static final String EVENT_UPDATE_FAIL_SERVER_ERROR_TAG = "update_server_error";
	public static final String EVENT_UPDATE_INSTALL_DIRECT_TAG = "update_install_direct";
	public static final String EVENT_UPDATE_CONTINUE_TAG = "update_continue";
	public static final String EVENT_DOWNLOAD_FAIL_NO_WORK_TAG = "download_failed_no_network";
	public static final String EVENT_DOWNLOAD_FAIL_CANEL_TAG = "download_failed_cancel";
	public static final String EVENT_DOWNLOAD_FAIL_NO_SPACE_TAG = "download_failed_no_space";
	public static final String EVENT_DOWNLOAD_FAIL_FILENOTEXIST_TAG = "download_no_file";
	public static final String EVENT_DOWNLOAD_FAIL_SERVER_ERROR_TAG = "download_server_error";
	public static final String EVENT_DOWNLOAD_INSTALL_DIRECT_TAG = "download_install_direct";
	public static final String EVENT_DOWNLOAD_CONTINUE_TAG = "download_continue";
	public static final String EVENT_UPDATE_SUCCESS_TAG = "update_success";
	public static final String EVENT_UPDATE_FAIL_TAG = "update_fail";
	public static final String EVENT_UPDATE_NO_NETWORK_TAG = "update_no_network";
	public static final String EVENT_DOWNLOAD_SUCCESS_TAG = "download_success";
	public static final String EVENT_DOWNLOAD_FAIL_TAG = "download_fail";
	public static final String EVENT_DOWNLOAD_NO_NETWORK_TAG = "download_no_network";
	public static final String EVENT_INSTALL_TAG = "install_success";
	public static final String EVENT_UNINSTALL_TAG = "uninstall_success";
	public static final String EVENT_CRASH = "crash";

	/**
	 * Hour-level pattern: every event with the same tags within one clock hour shares one key, so
	 * the counts add up per hour.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH");
	static final Object SYNC_OBJ = new Object();

	/**
	 * Counts one occurrence, with no sub-tag.
	 */
	public static void onEvent(Context ctx, String tag) {
		onEvent(ctx, tag, null, 1);
	}

	/**
	 * Adds acc occurrences at once, with no sub-tag.
	 */
	public static void onEvent(Context ctx, String tag, int acc) {
		onEvent(ctx, tag, null, acc);
	}

	/**
	 * Counts one occurrence under tag1 qualified by tag2.
	 */
	public static void onEvent(Context ctx, String tag1, String tag2) {
		onEvent(ctx, tag1, tag2, 1);
	}

	/**
	 * Bad input is logged and dropped without writing: a null context, a null or empty tag1, or
	 * acc of zero or less.
	 */
	public static void onEvent(Context ctx, String tag1, String tag2, int acc) {
		if (ctx == null) {
			Log.e("Rmd1.0.3", "upexpected null context");
			return;
		} else if ((tag1 == null) || (tag1.length() == 0)) {
			Log.e("Rmd1.0.3", "tag is null or empty");
			return;
		} else if (acc <= 0) {
			Log.e("Rmd1.0.3", "Illegal value of acc");
			return;
		}

		// key样式为yyyy-MM-dd-HH|tag1-tag2
		//例如：2012-09-27-13|on_activity_resume
		String key = format.format(new Date()) + '|' + tag1;
		// An empty tag2 is treated like null, so the key gets no trailing dash.
		if ((tag2 != null) && (tag2.length() > 0)) {
			key += '-' + tag2;
		}
		// Every event goes to this one preferences file, whatever its tags.
		SharedPreferences sp = ctx.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE);
		//每次获取最近已保存的值，如果从没保存过该数据，则返回0，否则返回最近已保存的值
		int count = sp.getInt(key, 0);
		// Stores the old value plus acc. For example, a stored 3 with acc 2 becomes 5. commit
		// writes synchronously, and its boolean result is ignored.
		sp.edit().putInt(key, count + acc).commit();
	}
}
