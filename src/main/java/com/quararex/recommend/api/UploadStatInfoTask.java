/*
 * Daily timer job that calls AppManager.uploadActionLog, which itself skips the upload until a day
 * has passed.
 */
package com.quararex.recommend.api;

import android.content.Context;

import com.quararex.recommend.AppManager;

import java.util.TimerTask;

class UploadStatInfoTask extends TimerTask {

	private Context mContext;

    UploadStatInfoTask(Context context) {
        mContext = context;
    }

	@Override
	public void run() {
		AppManager.uploadActionLog(mContext, null);
	}

}
