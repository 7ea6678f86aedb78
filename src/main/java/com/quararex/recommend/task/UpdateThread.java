/*
 * Refreshes a download's notification once per second from the task's shared ratio, writing title,
 * percent text and progress bar. It stops when the task sets bExistNotifyThread, when the sleep is
 * interrupted, or when the ratio exceeds 100.
 */
package com.quararex.recommend.task;

import com.quararex.recommend.util.MiscUtil;

final class UpdateThread extends Thread
{
	 final DownloadAppFileTask task;

	 UpdateThread(DownloadAppFileTask Task)
	 {		 
		 task = Task;
	 }
	 
	 @Override
	 public final void run()
	 {
		int x=0;
		x=task.ratio.get();
		while(x<=100){
			if(task.bExistNotifyThread){
				break;
			}			
			String strTitle=task.getShowText();			
			task.updateNotification.contentView.setTextViewText(MiscUtil.getIdResIDByName(task.context, "rc_title"), strTitle);			
			task.updateNotification.contentView.setTextViewText(MiscUtil.getIdResIDByName(task.context, "rc_progress_text"), x+"%");
			task.updateNotification.contentView.setProgressBar(MiscUtil.getIdResIDByName(task.context, "rc_progress_bar"), 100, x, false);
			task.updateNotificationManager.notify(task.nCookie, task.updateNotification);
			try 
			{ 
				Thread.sleep(1000); 	// 每秒刷新一次通知
			} 
			catch (InterruptedException e) 
			{ 
				//  Thread sleep error. 
				break;
			} 
			// Re-read after each sleep, so the shown percentage lags by at most about a second.
			x=task.ratio.get();	
		}
	 }
}
