/*
 * Weekly app-info upload job. When AppManager.uploadAppInfo reports an upload, it schedules a new
 * instance, since a TimerTask cannot be scheduled twice, at ServiceManager's next random weekly
 * slot. When the upload is skipped, the chain ends.
 */
package com.quararex.recommend.api;

import android.content.Context;

import com.quararex.recommend.AppManager;

import java.util.Timer;
import java.util.TimerTask;

class UploadAppInfoTask extends TimerTask {

    private Context mContext;

    UploadAppInfoTask(Context context) {
        mContext = context;
    }

	@Override
	public void run() {
		boolean bUploadAppInfo = AppManager.uploadAppInfo(mContext, null);
		if (bUploadAppInfo) {
			long currentTime = System.currentTimeMillis();
			long nextUploadDelay = ServiceManager.getNextUploadDelay(currentTime);
			// Skipped if stopService cleared or cancelled the timer in the meantime.
			Timer timer = ServiceManager.mTimer;
			try {
				if (timer != null)
					timer.schedule(new UploadAppInfoTask(mContext), nextUploadDelay);
			} catch (IllegalStateException e) {
			}
		}		
	}

}
