/*
 * Wraps one row view built by DownloadItemListAdapter together with its app key. Each child of the
 * row is found on its first request and kept, so later updates skip the lookup. The numbers passed
 * to findViewById are the adapter's LISTVIEWITEM ids, e.g. 10001 for the file name.
 */
package com.quararex.recommend.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下载列表缓存
 * 
 */
public class DownloadListViewCache {
	private View baseView;
	private String strAppKey;
	private TextView fileNameTextView;
	private ImageView imageView;
	private TextView processTextView;
	private TextView percentTextView;
	private ProgressBar processBar;
	private TextView timeTextView;

	public DownloadListViewCache(View base, String appKey) {
		this.baseView = base;
		this.strAppKey = appKey;
	}

	public String getAppKey() {
		return this.strAppKey;
	}

	/**
	 * Each getter returns null when the row lacks that child: finished rows have no progress bar
	 * and in-progress rows have no time view. A null result is looked up again on the next call.
	 */
	public TextView getFileNameTextView() {
		if (this.fileNameTextView == null) {
			this.fileNameTextView = (TextView) this.baseView
					.findViewById(10001);
		}
		return this.fileNameTextView;
	}

	public ImageView getImageView() {
		if (this.imageView == null) {
			this.imageView = ((ImageView) this.baseView.findViewById(10000));
		}
		return this.imageView;
	}

	public TextView getPercentTextView() {
		if (this.percentTextView == null) {
			this.percentTextView = ((TextView) this.baseView
					.findViewById(10003));
		}
		return this.percentTextView;
	}

	public TextView getProcessView() {
		if (this.processTextView == null) {
			this.processTextView = ((TextView) this.baseView
					.findViewById(10002));
		}
		return this.processTextView;
	}

	public ProgressBar getProgressBar() {
		if (this.processBar == null) {
			this.processBar = ((ProgressBar) this.baseView
					.findViewById(10004));
		}
		return this.processBar;
	}

	public TextView getTimeTextView() {
		if (this.timeTextView == null) {
			this.timeTextView = ((TextView) this.baseView
					.findViewById(10005));
		}
		return this.timeTextView;
	}
}
