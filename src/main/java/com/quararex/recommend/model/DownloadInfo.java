/*
 * Describes one download task: its key, file names, URL, local path, byte counts, a status from
 * the DOWNLOAD_STATUS_* constants, and a progress percentage derived from the byte counts.
 */
package com.quararex.recommend.model;

import android.graphics.Bitmap;

/**
 * 下载任务信息类
 */
public class DownloadInfo
{
	public final static int DOWNLOAD_STATUS_RUNNING = 0;
	public final static int DOWNLOAD_STATUS_STOP = 1;
	public final static int DOWNLOAD_STATUS_FINISHED = 2;
	public final static int DOWNLOAD_STATUS_FAILED = 3;
	
	public String strAppKey = "";         //下载任务key
	public String strFileName = "";       //下载文件名称
	public String strFileTitle = "";      //下载列表显示的应用的名称
	public String strFileUrl;             //下载文件的url
	public String strLocalPath;           //下载文件在本地保存的路径
	public long nFileSize;          //下载文件的大小
	public long nFileDownloadedSize; //已下载的文件大小
	public Bitmap bitmap = null;
	public int nStatus = DOWNLOAD_STATUS_STOP;    //下载状态，运行中，暂停，完成等
	public long nDownloadTime;   //文件的下载时间
	public int nCookie;
	
	/**
	 * 获取下载任务完成百分比
	 */
	public int getPercent()
	{
		if (nFileSize == 0)
		{
			return 0;
		}

		// Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives 51200 /
		// 2048 = 25.
		return (int)(nFileDownloadedSize * 100 / nFileSize);
	}
	
}
