package com.quararex.a.c;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quararex.a.a.ErrorCodes;
import com.quararex.a.a.TaskCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads strUrl into the save folder under the file name of the URL, calling the hooks on the
 * way. The result map holds "errcode" (1 done, 110 the file is there already, 2 cancelled, else
 * an error of ErrorCodes) and "path"; process turns it into the map for the callback.
 */
public class FileDownloadTask extends Task {
	/** Cookies are the downloads' notification ids; 0 is left to the server's notification. */
	private static final AtomicInteger cookies = new AtomicInteger(1000);

	public String strDownloadFileName = "";
	public long nTotalSize = 0;
	/**
	 * The first cookie is 1001 and each new task takes the next; rerun overwrites it with the
	 * earlier run's cookie.
	 */
	public int nCookie = cookies.incrementAndGet();
	public int nCurrentPercent = 0;
	public Notification updateNotification = new Notification();
	public NotificationManager updateNotificationManager;

	private String strUrl;
	private String strSavePath;
	private boolean bContinue = false;
	private Intent pendingIntent;

	public FileDownloadTask(Context context, TaskCallback objCallBack) {
		super(context, objCallBack);
		updateNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void setUrl(String strUrl) {
		this.strUrl = strUrl;
		strDownloadFileName = Uri.parse(strUrl).getLastPathSegment();
	}

	public void setSavePath(String strSavePath) {
		this.strSavePath = strSavePath;
	}

	/** Whether to go on from a file already partly there rather than start again. */
	public void setContinue(boolean bContinue) {
		this.bContinue = bContinue;
	}

	/** What a tap on the notification of a failed download opens. */
	public void setPendingIntent(Intent intent) {
		pendingIntent = intent;
	}

	public long getId() {
		return nCookie;
	}

	public void OnBeginTask(String strFileUrl, long nFileDownloadedSize, String strLocalPath) {
	}

	public void OnNotifyProcess(long nFileDownloadedSize) {
	}

	public void OnFinishedTask(String strLocalPath) {
	}

	public void OnAlreadyDownload(String strFileUrl) {
	}

	/** Shows the error in the notification, unless the download was cancelled. */
	public void OnFailed(int nErrCode) {
		if (bCancel)
			return;
		updateNotification.icon = android.R.drawable.stat_sys_warning;
		updateNotification.setLatestEventInfo(context, strDownloadFileName, ErrorCodes.getMessage(nErrCode),
				PendingIntent.getActivity(context, nCookie, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		updateNotificationManager.notify(nCookie, updateNotification);
	}

	protected Map process(Map map) {
		return map;
	}

	protected Map doTask(Object[] params, Map map) {
		// For 110 neither hook runs here, because OnAlreadyDownload has already run inside
		// download; a cancel (2) reaches OnFailed, which then shows nothing.
		int nCode = download(map);
		setErr(nCode, map);
		if (nCode == 1)
			OnFinishedTask((String) map.get("path"));
		else if (nCode != 110)
			OnFailed(nCode);
		return process(map);
	}

	private int download(Map map) {
		File dir = new File(strSavePath);
		if (!dir.isDirectory() && !dir.mkdirs())
			return 104;
		File file = new File(dir, strDownloadFileName);
		map.put("path", file.getAbsolutePath());
		// Resuming starts from the bytes on disk; a missing file gives 0, which is a full fresh
		// download.
		long nDone = bContinue ? file.length() : 0;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(strUrl).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (nDone > 0)
				conn.setRequestProperty("Range", "bytes=" + nDone + "-");
			int status = conn.getResponseCode();
			if (status == 404)
				return 107;
			if (status != 200 && status != 206)
				return 202;
			// A 200 means the server sent the whole file and ignored any Range, so writing starts
			// again at the beginning.
			if (status == 200)
				nDone = 0;
			// For example, 1,000 bytes on disk and a 206 of 3,000 bytes give a total of 4,000.
			nTotalSize = nDone + conn.getContentLength();
			// Only on a full answer does a file of equal size count as already downloaded.
			if (status == 200 && file.length() == nTotalSize) {
				OnAlreadyDownload(strUrl);
				return 110;
			}
			// Only the bytes still to come need space: a total of 4,000 with 1,000 done needs
			// 3,000.
			if (dir.getUsableSpace() < nTotalSize - nDone)
				return 109;
			OnBeginTask(strUrl, nDone, file.getAbsolutePath());
			InputStream in = conn.getInputStream();
			RandomAccessFile out = new RandomAccessFile(file, "rw");
			try {
				// Cuts off anything past the resume point, or empties the file on a fresh start,
				// before writing.
				out.setLength(nDone);
				out.seek(nDone);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					// Cancel is checked between reads; the bytes already written stay on disk for
					// a later resume.
					if (bCancel)
						return 2;
					out.write(buffer, 0, n);
					nDone += n;
					OnNotifyProcess(nDone);
				}
			} finally {
				out.close();
				in.close();
			}
			// A stream that ends short of the expected size counts as a network error.
			return nDone == nTotalSize ? 1 : 105;
		} catch (IOException ex) {
			return 105;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
