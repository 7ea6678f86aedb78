/*
 * Runs one download on a worker thread and reports back through the service's handler. It sends
 * message code 0 on success, and 1 when no bytes arrived or an exception escaped, with arg1 set to
 * the task's appIndex.
 */
package com.quararex.tts.utils;

import android.os.Message;
import android.util.Log;

final class DownloadRunnable implements Runnable {
    final DownloadService service;
    Message message;
    DownloadTask task;

    public DownloadRunnable(DownloadService service, DownloadTask task) {
        this.service = service;
        // The message is taken from the handler up front, so run only sets its codes before
        // sending it.
        message = service.handler.obtainMessage();
        this.task = null;
        this.task = task;
    }

    public final void run() {
        message.what = 0;
        message.arg1 = task.appIndex;
        try {
            // The storage directory must exist before the temp file can be created and opened for
            // writing.
            if (!service.storageDir.exists()) {
                service.storageDir.mkdirs();
            }
            if (!task.tempFile.exists()) {
                task.tempFile.createNewFile();
            }
            // Example: downName "reader" and fileSuffix ".apk" give actionName "reader.apk", which
            // is appended to downloadLink.
            String downloadUrl = String.valueOf(task.downloadLink)
                    + task.actionName;
            Log.i("SeekBar", "downloadUrl: " + downloadUrl);
            if (service.downloadToFile(downloadUrl, task.tempFile, task) > 0L) {
                service.handler.sendMessage(message);
            } else {
                // an empty body is no download
                message.what = 1;
                service.handler.sendMessage(message);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.i("SeekBar", "Error: "+exception.toString());
            message.what = 1;
            service.handler.sendMessage(message);
        }
    }
}
