/*
 * Turns the result messages posted by DownloadRunnable and DownloadService into the final state of
 * one download. The what codes 0, 1 and 2 mean finished, failed and refused, and arg1 carries the
 * task's appIndex. Each case broadcasts a final progress value under the task's actionName, stores
 * it, and clears the task's in-progress flag in the shared preferences. Cases 0 and 1 also update
 * the notification when enabled, and every case drops the task from the static activeTasks map.
 * The service stops itself when that map is left empty.
 */
package com.quararex.tts.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.quararex.recommend.util.MiscUtil;

import java.io.File;

final class DownloadHandler extends Handler {
    final DownloadService service;

    DownloadHandler(DownloadService downloadService) {
        super();
        service = downloadService;
    }

    public final void handleMessage(Message message) {
        // The task is looked up before the switch, so whoever posts a message must first put the
        // task into activeTasks under arg1; the service's refusal path does this before sending.
        DownloadTask task = (DownloadTask) DownloadService.activeTasks
                .get(message.arg1);
        SharedPreferences.Editor editor = service.prefs.edit();
        switch (message.what) {
        // Success: the temporary file is renamed to the final actionName file, and progress 101,
        // one past any real percentage, marks completion.
        case 0:
            File apkFile = new File(service.storageDir.getPath(),
                    task.actionName);
            if ((service.storageDir != null) && (task.tempFile != null)) {
                task.tempFile.renameTo(apkFile);
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(task.actionName);

            broadcastIntent.putExtra("DownloadProgress", 101);

            service.sendBroadcast(broadcastIntent);


            editor.putInt("DownloadProgress", 101);
            editor.putBoolean(task.actionName, false);

            editor.commit();
            DownloadService.downloading = false;

            Uri uri = Uri.fromFile(apkFile);
            Intent installIntent = new Intent("android.intent.action.VIEW");
            installIntent.setDataAndType(uri,
                    "application/vnd.android.package-archive");
            // The pending intent opens the renamed file with the package-archive MIME type. It is
            // stored on the service, so a later failure notification reuses it.
            service.contentIntent = PendingIntent.getActivity(
                    service, 0, installIntent, 0);
            if (task.notifyEnabled) {
                // 1 is Notification.DEFAULT_SOUND.
                task.notification.defaults = 1;
                service.resourceId = MiscUtil
                        .getStringResIDByName(
                                service, "download_download_completed");
                task.notification.setLatestEventInfo(service,
                        task.appName, service.getString(service.resourceId),
                        service.contentIntent);
                task.notification.flags |= Notification.FLAG_AUTO_CANCEL;
                service.notificationManager.notify(task.appIndex,
                        task.notification);
            }
            // Removing the boxed appIndex key lets a later start intent with the same index
            // download again.
            DownloadService.activeTasks.remove(Integer
                    .valueOf(task.appIndex));
            // the service only stops once no downloads remain
            if (DownloadService.activeTasks.isEmpty()) {
                break;
            }
            return;
        // Failure: progress -2 is broadcast and stored, and the notification text is the app name
        // followed by the fail string.
        case 1:
            broadcastIntent = new Intent();

            broadcastIntent.setAction(task.actionName);

            broadcastIntent.putExtra("DownloadProgress", -2);

            service.sendBroadcast(broadcastIntent);

            
            editor.putInt("DownloadProgress", -2);
            editor.putBoolean(task.actionName, false);

            editor.commit();

            DownloadService.downloading = false;
            // This is the same map entry as task, fetched again by arg1.
            DownloadTask failedTask = (DownloadTask) DownloadService.activeTasks
                    .get(message.arg1);
            if (failedTask.notifyEnabled) {
                service.resourceId = MiscUtil.getStringResIDByName(
                        service, "download_download_fail");
                failedTask.notification.setLatestEventInfo(service,
                        failedTask.appName,
                        (new StringBuilder(String.valueOf(failedTask.appName)))
                                .append(service.getString(service.resourceId))
                                .toString(), service.contentIntent);
                failedTask.notification.flags |= Notification.FLAG_AUTO_CANCEL;
                service.notificationManager.notify(failedTask.appIndex,
                        failedTask.notification);
            }

            DownloadService.activeTasks.remove(Integer
                    .valueOf(failedTask.appIndex));
            if (DownloadService.activeTasks.isEmpty()) {
                break;
            }
            return;
        // Refusal, posted when storage is not mounted or a target path leaves the storage
        // directory: progress -3 and no notification.
        case 2:
            broadcastIntent = new Intent();
            broadcastIntent.setAction(task.actionName);
            broadcastIntent.putExtra("DownloadProgress", -3);

            service.sendBroadcast(broadcastIntent);

            editor.putInt("DownloadProgress", -3);
            editor.putBoolean(task.actionName, false);

            editor.commit();

            DownloadService.downloading = false;
            DownloadTask cancelledTask = (DownloadTask) DownloadService.activeTasks
                    .get(message.arg1);
            DownloadService.activeTasks.remove(Integer
                    .valueOf(cancelledTask.appIndex));
            if (DownloadService.activeTasks.isEmpty()) {
                break;
            }
            return;
        default:
            break;
        }
        // Reached by the default case and by any case that empties activeTasks.
        service.stopSelf();
    }
}
