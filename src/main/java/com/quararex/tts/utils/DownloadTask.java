/*
 * Per-download state that DownloadService.onStart creates from the start intent and shares with
 * DownloadRunnable, downloadToFile and DownloadHandler. Notifications are on and repeat downloads
 * are off unless the intent says otherwise.
 */
package com.quararex.tts.utils;

import android.app.Notification;
import android.widget.ProgressBar;

import java.io.File;

public final class DownloadTask {
    final DownloadService service;
    public String appName;
    public int appIndex;
    public String downName;
    public String actionName;
    public File tempFile;
    public boolean repeatDownload;
    public String fileSuffix;
    public String downloadLink;
    public boolean notifyEnabled;
    public ProgressBar progressBar;
    public Notification notification;

    public DownloadTask(DownloadService downloadService) {
        super();
        service = downloadService;
        tempFile = null;
        notifyEnabled = true;
        repeatDownload = false;
        notification = null;
        progressBar = null;
    }
}
