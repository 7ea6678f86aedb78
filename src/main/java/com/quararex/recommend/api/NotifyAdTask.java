/*
 * Timer job that runs AppManager.checkNotify with its stored context and no callback.
 */
package com.quararex.recommend.api;

import android.content.Context;

import com.quararex.recommend.AppManager;

import java.util.TimerTask;

class NotifyAdTask extends TimerTask {

	private Context mContext;

    NotifyAdTask(Context context) {
        mContext = context;
    }

	@Override
	public void run() {
		AppManager.checkNotify(mContext, null);
	}

}
