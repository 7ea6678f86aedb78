/*
 * An Android service that downloads app packages into a fixed external-storage folder. Each start
 * intent becomes a DownloadTask, which is registered in the static activeTasks map by appIndex and
 * run by a DownloadRunnable on its own thread. That thread streams the body through
 * downloadToFile, which broadcasts and stores percentages and refreshes the task's notification.
 * The thread then posts a result to the service's DownloadHandler, which finalizes the task and
 * stops the service once the map is empty. Other components see progress through broadcasts whose
 * action is the task's actionName and through a private preferences file.
 */
package com.quararex.tts.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.quararex.recommend.util.MiscUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class DownloadService extends Service {
    /**
     * Maps boxed appIndex to DownloadTask from the moment a task starts or is refused until the
     * handler removes it; onStart uses it to skip a second download with the same index.
     */
    public static HashMap activeTasks;
    private final int stateIdle = 0;
    private final int stateActive = 1;
    private final int stateDone = 2;
    File storageDir = null;
    NotificationManager notificationManager = null;
    private Intent targetIntent = null;
    PendingIntent contentIntent = null;
    private final String progressKey = "DownloadProgress";
    private final String statusPrefsName = "com.quararex.tts.download.status";
    /**
     * Set true on every start and false by each handler outcome or an immediate stop; one flag
     * serves all downloads.
     */
    public static boolean downloading = false;
    SharedPreferences prefs = null;
    /**
     * Scratch holder for the last resolved resource id, overwritten by each lookup here and in the
     * handler.
     */
    int resourceId = -1;
    /**
     * Created with the instance, so messages run on the looper of the thread that constructs the
     * service.
     */
    Handler handler = new DownloadHandler(this);

    static {
        activeTasks = new HashMap();
    }

    /**
     * Streams url into file, truncating it, and returns the byte count; the caller treats 0 as
     * failure. A 404 status throws before the file is opened, and other error statuses may make
     * getInputStream throw.
     */
    public final long downloadToFile(String url, File file,
            DownloadTask task) throws IOException {
        int lastPercentComplete = 0;
        long lastTotalRead = 0L;
        HttpURLConnection conn = (HttpURLConnection) new URL(url)
                .openConnection();
        conn.setRequestProperty("User-Agent", "PacificHttpClient");
        // Connect waits up to 10 s and each read up to 20 s; a timeout reaches DownloadRunnable as
        // an exception and is reported as failure.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        int contentLength = conn.getContentLength();
        if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new IOException("Resouce not found. 404 failure!");
        }
        InputStream in = conn.getInputStream();
        FileOutputStream os = new FileOutputStream(file, false);
        try {
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(buf)) > 0) {
                os.write(buf, 0, bytesRead);
                lastTotalRead += bytesRead;
                int percentComplete = (int) ((lastTotalRead * 100) / contentLength);
                // only report when the percentage has advanced past the last reported step
                // without a content length (-1) there is no percentage to report
                if (contentLength > 0 && (lastPercentComplete == 0
                        || percentComplete - 1 > lastPercentComplete)) {
                    // lastPercentComplete steps by one per report instead of jumping to the new
                    // value. With contentLength 10000 and 1024-byte reads, the first read gives
                    // 10% and leaves it at 1; each later read reports again while it stays below
                    // the current percentage minus one.
                    lastPercentComplete++;
                    percentComplete = (int) (lastTotalRead * 100
                            / contentLength);
                    // Each report is stored and broadcast under the same DownloadProgress key that
                    // the handler uses for its final codes.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("DownloadProgress", percentComplete);
                    editor.commit();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(task.actionName);
                    broadcastIntent.putExtra("DownloadProgress",
                            percentComplete);

                    sendBroadcast(broadcastIntent);

                    if (task.notifyEnabled) {
                        // Updates the custom layout built in onStart, resolving view ids by name
                        // each time.
                        resourceId = MiscUtil.getIdResIDByName(this,
                                "progressbar");
                        task.notification.contentView.setProgressBar(
                                resourceId, 100, percentComplete, false);
                        resourceId = MiscUtil.getIdResIDByName(this,
                                "download_percentage");
                        task.notification.contentView.setTextViewText(
                                resourceId, "" + percentComplete + "%");
                        notificationManager.notify(task.appIndex,
                                task.notification);
                    }
                }
            }
        } finally {
            // Cleanup runs even when a read or write throws, and the exception still propagates to
            // DownloadRunnable.
            if (conn != null) {
                conn.disconnect();
            }
            if (in != null) {
                in.close();
            }
            os.close();
        }
        return lastTotalRead;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        Log.i("SeekBar", "Begin to download apk");
        // Preferences must be open before onStart, downloadToFile and the handler use them; the
        // name matches statusPrefsName.
        prefs = getSharedPreferences("com.quararex.tts.download.status", MODE_PRIVATE);
        super.onCreate();
    }

    /**
     * Android calls this once per start request, so several downloads can run at once, each on its
     * own thread.
     */
    public void onStart(Intent intent, int startId) {
        resourceId = MiscUtil.getStringResIDByName(
                DownloadService.this, "download_download_completed");
        Log.i("SeekBar", "Begin to download apk: " + getString(resourceId));
        downloading = true;
        DownloadTask task = new DownloadTask(
                this);
        task.downName = intent.getStringExtra(AppInfo.appDownNameKey);
        // appindex defaults to 0, so intents without it share one map key and one notification id.
        task.appIndex = intent.getIntExtra("appindex", 0);
        task.appName = intent.getStringExtra(AppInfo.appNameKey);
        task.fileSuffix = intent.getStringExtra("filesuffix");
        task.downloadLink = intent.getStringExtra(AppInfo.appDownLinkKey);
        task.notifyEnabled = intent.getBooleanExtra(
                "notifyneeds", true);
        task.repeatDownload = intent.getBooleanExtra(
                AppInfo.appRepeatDownKey, false);
        String intentClassName = intent.getStringExtra("classname");
        // actionName is at once the final file name, the broadcast action, the preferences flag
        // key and the tail of the URL. A missing extra becomes the text "null" through
        // String.valueOf and append.
        task.actionName = new StringBuilder(
                String.valueOf(task.downName)).append(task.fileSuffix)
                .toString();
        Log.i("SeekBar", "DownTarget: " + task.downName);
        Log.i("SeekBar", "downloadPath: " + task.downloadLink);
        // Only mounted external storage is used; otherwise the last branch refuses the task with
        // code 2.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            storageDir = new File(String.valueOf(Environment
                    .getExternalStorageDirectory().getAbsolutePath())
                    + "/snda/tts/apps");
            Log.i("test", "asdfasf" + storageDir);
            task.tempFile = new File(storageDir.getPath(),
                    new StringBuilder(String.valueOf(task.downName)).append(
                            ".temp").toString());
            File apkFile = new File(storageDir.getPath(),
                    task.actionName);
            // Both canonical paths must lie under storageDir, so names that lead outside it
            // through separators or .. are refused. The task enters activeTasks before sending
            // because the handler looks it up by arg1.
            if (!isInsideDir(storageDir, task.tempFile)
                    || !isInsideDir(storageDir, apkFile)) {
                Message message = handler.obtainMessage();
                message.what = 2;
                message.arg1 = task.appIndex;
                activeTasks.put(task.appIndex, task);
                handler.sendMessage(message);
            } else if (task.repeatDownload
                    || (!apkFile.exists() && !activeTasks
                            .containsKey(task.appIndex))) {
                // A download starts when a repeat is requested, or when the file is absent and no
                // task with this appIndex is active; the flag under actionName stays true until
                // the handler clears it.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(task.actionName, true);
                editor.commit();

                if (task.notifyEnabled) {
                    Log.i("SeekBar", "Notify download progress.");
                    // The manager is fetched only here, and the handler and downloadToFile use it
                    // only for tasks with notifications enabled.
                    notificationManager = (NotificationManager) getSystemService("notification");
                    task.notification = new Notification();
                    targetIntent = new Intent();
                    // Tapping the progress notification opens the activity named by the classname
                    // extra.
                    targetIntent.setClassName(this,
                            intentClassName);
                    contentIntent = PendingIntent.getActivity(this, 0,
                            targetIntent, 0);
                    resourceId = getResources().getIdentifier(
                            "icon", "drawable", this.getPackageName());
                    task.notification.icon = resourceId;
                    resourceId = MiscUtil.getStringResIDByName(
                            DownloadService.this, "download_downloading");
                    task.notification.tickerText = new StringBuilder(
                            String.valueOf(getString(resourceId)))
                            .append(task.appName).toString();
                    resourceId = getResources().getIdentifier(
                            "download_notification", "layout", getPackageName());
                    // The layout needs views named progressbar, download_tv and
                    // download_percentage, which are resolved here and in downloadToFile.
                    task.notification.contentView = new RemoteViews(
                            getPackageName(),
                            resourceId);
                    resourceId = MiscUtil.getIdResIDByName(
                            DownloadService.this, "progressbar");
                    task.notification.contentView.setProgressBar(
                            resourceId, 100, 0, false);
                    resourceId = MiscUtil.getStringResIDByName(
                            DownloadService.this, "download_downloading");
                    int notifyViewId = MiscUtil.getIdResIDByName(
                            DownloadService.this, "download_tv");
                    task.notification.contentView
                            .setTextViewText(
                                    notifyViewId,
                                    new StringBuilder(
                                            String.valueOf(getString(resourceId)))
                                            .append(task.appName).toString());
                    resourceId = MiscUtil.getIdResIDByName(
                            DownloadService.this,
                            "download_percentage");
                    task.notification.contentView.setTextViewText(
                            resourceId, "0%");
                    task.notification.contentIntent = contentIntent;
                    // The notification id is appIndex, so the handler's later notify replaces this
                    // one.
                    notificationManager.notify(task.appIndex,
                            task.notification);
                }
                // The task is registered before its thread starts, so the handler can find it when
                // the result arrives.
                activeTasks.put(task.appIndex, task);
                new Thread(new DownloadRunnable(this, task)).start();
            } else if (activeTasks.isEmpty()) {
                // the apk is already there and nothing else is downloading
                downloading = false;
                stopSelf();
            }
        }  else {
            // Storage not mounted: the task is refused the same way as an out-of-directory path,
            // with progress -3.
            Message message = handler.obtainMessage();
            message.what = 2;
            message.arg1 = task.appIndex;
            activeTasks.put(task.appIndex, task);
            handler.sendMessage(message);
        }
        super.onStart(intent, startId);
    }

    /**
     * Appending the separator stops a sibling such as apps2 from matching apps; a canonicalization
     * failure counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
