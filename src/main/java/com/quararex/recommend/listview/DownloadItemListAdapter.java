/*
 * Renders download records as list rows built entirely in code, with no layout file. Each getView
 * call builds a new row: an icon with a small status badge on the left, then a block of text on
 * the right. For a download in progress, that block holds the file name, downloaded/total size,
 * percent and a progress bar. For a finished one, it holds the file name, total size, a done label
 * and the completion time. The icon comes from the shared DataCenter app list, matched by the
 * download's app key, and loads asynchronously. The numeric view ids set here are the ones
 * DownloadListViewCache looks up to update a row later.
 */
package com.quararex.recommend.listview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.lib.util.SizeFormatter;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.task.AsyncImageLoader;
import com.quararex.recommend.util.MiscUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 下载列表适配器
 * 
 */
public class DownloadItemListAdapter extends ArrayAdapter {
	/**
	 * Fixed view ids shared with DownloadListViewCache, which finds row children by these same
	 * numbers; changing one here means changing it there too.
	 */
	public static final int LISTVIEWITEM_FILE_NAME = 10001;
	public static final int LISTVIEWITEM_IMAGE_ID = 10000;
	public static final int LISTVIEWITEM_PERCENT = 10003;
	public static final int LISTVIEWITEM_PROCESS = 10002;
	public static final int LISTVIEWITEM_PROCESSBAR = 10004;
	public static final int LISTVIEWITEM_STATUS = 10006;
	public static final int LISTVIEWITEM_TIME = 10005;

	/**
	 * Resource id 0 is passed because getView builds every row itself instead of inflating one.
	 */
	public DownloadItemListAdapter(Activity activity, List items,
			ListView listView) {
		super(activity, 0, items);
	}

	@Override
	public View getView(int index, View convertView, final ViewGroup parent) {
		LinearLayout listItem = null;
		final Activity activity = (Activity) getContext();
		final DownloadInfo downloadInfo = (DownloadInfo) getItem(index);
		if (downloadInfo == null) {
			Log.d("Rmd1.0.3", "get item is null from list view:" + index);
		} else {
			listItem = new LinearLayout(
					activity.getApplicationContext());
			convertView = listItem;
			listItem.setOrientation(LinearLayout.HORIZONTAL);
			listItem.setPadding(MiscUtil.dp2px(4.0F), MiscUtil.dp2px(1.0F),
					MiscUtil.dp2px(10.0F), MiscUtil.dp2px(1.0F));

			RelativeLayout iconLayout = new RelativeLayout(
					activity.getApplicationContext());
			listItem.addView(iconLayout, new RelativeLayout.LayoutParams(
					MiscUtil.dp2px(60.0F), MiscUtil.dp2px(60.0F)));

			final ImageView iconImageView = new ImageView(activity
					.getApplicationContext());
			iconImageView.setId(LISTVIEWITEM_IMAGE_ID);

			// The icon is looked up through the download's app key. If no app matches, the image
			// view stays empty with no placeholder.
			AppInfo appInfo = DataCenter.getInstance().listAppInfo
					.getAppInfo(downloadInfo.strAppKey);
			if (appInfo != null) {
				// The URL tag lets the async callback find this view under parent once the image
				// arrives.
				iconImageView.setTag("http://res.m.snyu.com" + appInfo.iconUrl); 
				Bitmap iconBitmap = AsyncImageLoader.loadImage(activity,
						"http://res.m.snyu.com" + appInfo.iconUrl,
						new AsyncImageLoader.Callback() {
							public void imageLoaded(Bitmap iconBitmap,
									String iconUrl) {
								final ImageView imageView = (ImageView) parent.findViewWithTag(iconUrl);
								if (imageView != null && iconBitmap != null) {
									imageView.setImageBitmap(iconBitmap);
								}
							}
						});

				if (iconBitmap != null) { 
					iconImageView.setImageBitmap(iconBitmap);
				} else {
					iconImageView.setImageResource(MiscUtil
							.getDrawableResIDByName(activity,"sdw_recommend_icon"));
				}

			}

			// The small padding keeps the icon and badge inside the 60 dp square.
			iconLayout.setPadding(2, 2, 2, 2);
			iconLayout.addView(iconImageView,
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Pins the status badge to the icon's bottom-right corner.
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			ImageView statusImageView = new ImageView(activity
					.getApplicationContext());
			statusImageView.setId(LISTVIEWITEM_STATUS);
			// Status 0 shows the play badge, 1 and 3 show the pause badge, and 2 shows the
			// finished badge. Any other value leaves the badge without a background.
			if (downloadInfo.nStatus == 0) { 
				statusImageView.setBackgroundResource(MiscUtil
						.getDrawableResIDByName(activity, "sdw_play"));
			} else if (downloadInfo.nStatus == 1
					|| downloadInfo.nStatus == 3) { 
				statusImageView.setBackgroundResource(MiscUtil
						.getDrawableResIDByName(activity, "sdw_pause"));
			} else if (downloadInfo.nStatus == 2) { 
				statusImageView.setBackgroundResource(MiscUtil
						.getDrawableResIDByName(activity, "sdw_finish"));
			}
			statusImageView.setMinimumHeight(MiscUtil.dp2px(18.0F));
			statusImageView.setMinimumWidth(MiscUtil.dp2px(18.0F));

			iconLayout.addView(statusImageView, layoutParams);
			// Every status except 2 gets the in-progress block; status 2 gets the finished block
			// in the else branch.
			if (downloadInfo.nStatus != 2) {
				LinearLayout downloadinLayout = new LinearLayout(
						activity.getApplicationContext());
				downloadinLayout.setOrientation(LinearLayout.VERTICAL);
				downloadinLayout.setPadding(MiscUtil.dp2px(5.0F),
						MiscUtil.dp2px(1.0F), MiscUtil.dp2px(5.0F),
						MiscUtil.dp2px(1.0F));
				// -1 is MATCH_PARENT and -2 is WRAP_CONTENT, here and in the layouts below; the
				// height matches the 60 dp icon.
				listItem.addView(downloadinLayout, new LinearLayout.LayoutParams(
						-1, MiscUtil.dp2px(60.0F)));

				LinearLayout fileNameLayout = new LinearLayout(
						activity.getApplicationContext());
				fileNameLayout.setLayoutParams(new RelativeLayout.LayoutParams(
						-1, -2));
				fileNameLayout.setOrientation(LinearLayout.HORIZONTAL);
				downloadinLayout.addView(fileNameLayout,
						new RelativeLayout.LayoutParams(-1, -2));

				TextView fileNameView = new TextView(
						activity.getApplicationContext());
				fileNameView.setId(DownloadItemListAdapter.LISTVIEWITEM_FILE_NAME);
				fileNameView.setTextSize(14.0F);
				// -10066330 is opaque gray 0xFF666666; the -16777216 used below is opaque black.
				fileNameView.setTextColor(-10066330);
				fileNameView.setText(downloadInfo.strFileTitle);

				fileNameView.getPaint().setFakeBoldText(true);

				fileNameLayout.addView(fileNameView,
						new LinearLayout.LayoutParams(-1, -2));

				RelativeLayout processLayout = new RelativeLayout(
						activity.getApplicationContext());
				processLayout.setLayoutParams(new RelativeLayout.LayoutParams(
						-1, -2));
				downloadinLayout.addView(processLayout,
						new RelativeLayout.LayoutParams(-1, -2));

				TextView processView = new TextView(
						activity.getApplicationContext());
				processView.setId(DownloadItemListAdapter.LISTVIEWITEM_PROCESS);
				processView.setTextSize(14.0F);
				processView.setTextColor(-16777216);
				// Shows the downloaded size over the total size, both formatted by SizeFormatter.
				processView.setText(SizeFormatter.formatSize(downloadInfo.nFileDownloadedSize)
						+ "/" + SizeFormatter.formatSize(downloadInfo.nFileSize));
				processLayout.addView(processView,
						new RelativeLayout.LayoutParams(-2, -2));

				// Multiplying as long before dividing keeps large sizes from overflowing, e.g.
				// 3,000,000 of 4,000,000 bytes gives 75. A download whose size is not known yet
				// shows 0.
				int progress = downloadInfo.nFileSize == 0 ? 0 : (int) (100L * downloadInfo.nFileDownloadedSize / downloadInfo.nFileSize);

				TextView percentTextView = new TextView(
						activity.getApplicationContext());
				percentTextView.setId(DownloadItemListAdapter.LISTVIEWITEM_PERCENT);
				percentTextView.setTextSize(14.0F);
				percentTextView.setTextColor(-16777216);
				percentTextView.setText(String.valueOf(progress) + "%");

				RelativeLayout.LayoutParams percentLayoutParams = new RelativeLayout.LayoutParams(
						-2, -2);
				// Rule 11 is RelativeLayout.ALIGN_PARENT_RIGHT, which puts the percent at the
				// right end of the size line.
				percentLayoutParams.addRule(11);
				processLayout.addView(percentTextView, percentLayoutParams);

				// A horizontal bar keeps the default maximum of 100, so it takes the 0 to 100
				// percent directly.
				ProgressBar processBar = new ProgressBar(
						activity.getApplicationContext(), null,
						android.R.attr.progressBarStyleHorizontal);
				processBar.setId(DownloadItemListAdapter.LISTVIEWITEM_PROCESSBAR);

				// A new bar starts at 0, so this only sets a nonzero percent.
				if (processBar.getProgress() != progress) {
					processBar.setProgress(progress);
				}

				downloadinLayout.addView(processBar,
						new RelativeLayout.LayoutParams(-1, -2));
			} else {
				final LinearLayout doneLayout = new LinearLayout(
						activity.getApplicationContext());
				doneLayout.setOrientation(LinearLayout.VERTICAL);
				doneLayout.setPadding(MiscUtil.dp2px(5.0F),
						MiscUtil.dp2px(1.0F), MiscUtil.dp2px(5.0F),
						MiscUtil.dp2px(1.0F));
				listItem.addView(doneLayout, new LinearLayout.LayoutParams(
						-1, MiscUtil.dp2px(60.0F)));

				LinearLayout fileNameLayout = new LinearLayout(
						activity.getApplicationContext());
				fileNameLayout.setLayoutParams(new RelativeLayout.LayoutParams(
						-1, -2));
				fileNameLayout.setOrientation(LinearLayout.HORIZONTAL);
				doneLayout.addView(fileNameLayout,
						new RelativeLayout.LayoutParams(-1, -2));

				TextView fileNameView = new TextView(
						activity.getApplicationContext());
				fileNameView
						.setId(DownloadItemListAdapter.LISTVIEWITEM_FILE_NAME);
				fileNameView.setTextSize(14.0F);
				fileNameView.setTextColor(-10066330);
				fileNameView.setText(downloadInfo.strFileTitle);

				fileNameView.getPaint().setFakeBoldText(true);

				fileNameLayout.addView(fileNameView,
						new LinearLayout.LayoutParams(-1, -2));

				RelativeLayout processLayout = new RelativeLayout(activity.getApplicationContext());
				processLayout.setLayoutParams(new RelativeLayout.LayoutParams(
						-1, -2));
				doneLayout.addView(processLayout,
						new RelativeLayout.LayoutParams(-1, -2));

				TextView processView = new TextView(
						activity.getApplicationContext());
				processView.setId(DownloadItemListAdapter.LISTVIEWITEM_PROCESS);
				processView.setTextSize(14.0F);
				processView.setTextColor(-16777216);
				// Finished rows show only the total size, not a downloaded/total pair.
				processView.setText(SizeFormatter.formatSize(downloadInfo.nFileSize));

				processLayout.addView(processView,
						new RelativeLayout.LayoutParams(-2, -2));
				TextView percentTextView = new TextView(
						activity.getApplicationContext());
				percentTextView
						.setId(DownloadItemListAdapter.LISTVIEWITEM_PERCENT);

				percentTextView.setTextSize(14.0F);
				// -65536 is opaque red, which sets the done label apart from the black size text.
				percentTextView.setTextColor(-65536);
				percentTextView.setText("已完成");

				RelativeLayout.LayoutParams rightPercentLayoutParams = new RelativeLayout.LayoutParams(
						-2, -2);
				rightPercentLayoutParams.addRule(11);
				processLayout.addView(percentTextView, rightPercentLayoutParams);

				TextView timeTextView = new TextView(
						activity.getApplicationContext());
				timeTextView.setId(DownloadItemListAdapter.LISTVIEWITEM_TIME);
				timeTextView.setTextSize(14.0F);
				timeTextView.setTextColor(-16777216);
				// The stored time is passed to java.util.Date, which reads it as milliseconds
				// since the epoch.
				long downloadTime = downloadInfo.nDownloadTime;
				Date date = new Date(downloadTime);
				// HH is the 24-hour clock, e.g. 15:05 prints as 15点:05分. The default locale and
				// time zone apply.
				String format = "yyyy年MM月dd日 HH点:mm分:ss秒";
				if ("".equals(format)) {
					format = "yyyy年MM月dd日 HH点:mm分:ss秒";
				}
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				String str = sdf.format(date);
				timeTextView.setText(str);
				doneLayout.addView(timeTextView,
						new RelativeLayout.LayoutParams(-2, -2));
			}
		}
		return convertView;
	}
}
