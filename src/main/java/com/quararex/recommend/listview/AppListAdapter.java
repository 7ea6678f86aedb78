/*
 * Binds a list of AppInfo items to recycled list rows. Each row shows a name, description, author,
 * a new badge, an icon and a button whose look and action depend on the app's install status. Rows
 * are inflated from a layout found by name, and their child views are kept in an AppItemHolder
 * stored as the view's tag. Icons load asynchronously and reach the right row by matching the
 * image view's tag to the image URL. Pressing the button builds a download task, then either
 * resumes a known download through TaskManager or starts a new one.
 */
package com.quararex.recommend.listview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.a.a.TaskCallback;
import com.quararex.a.a.TaskManager;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.task.AsyncImageLoader;
import com.quararex.recommend.task.DownloadAppFileTask;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.Settings;

import java.util.Collections;
import java.util.List;

/**
 * 应用推荐列表适配器
 * 
 */
public final class AppListAdapter extends BaseAdapter {
	Context mContext;
	/**
	 * Handed to every download task started from a row.
	 */
	TaskCallback callback; 
	private List mAppList;
	private LayoutInflater mInflater;

	public AppListAdapter(Context context, List appList, TaskCallback callback) {
		super();
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.mAppList = appList;
		this.callback = callback; 
	}

	public final int getCount() {
		return mAppList.size();
	}

	public final Object getItem(int position) {
		return mAppList.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView and its holder when one is given, so every field below must be set on
	 * each call to overwrite what the previous item left.
	 */
	public final View getView(int position, View convertView, final ViewGroup group) {
		AppItemHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(
					MiscUtil.getLayoutResIDByName(mContext,
							"sdw_recommend_soft_item"), null);
			holder = new AppItemHolder(this,convertView);
			convertView.setTag(holder);
		} else {
			holder = (AppItemHolder) convertView.getTag();
		}

		// Odd positions, e.g. 3, take background1 and even ones take background2, which stripes
		// the list.
		if (position % 2 == 1) {
			convertView.setBackgroundResource(MiscUtil.getDrawableResIDByName(mContext,"sdw_recommend_softlist_item_background1"));
		} else {
			convertView.setBackgroundResource(MiscUtil.getDrawableResIDByName(mContext,"sdw_recommend_softlist_item_background2"));
		}

		final AppInfo info = (AppInfo) mAppList.get(position);
		holder.nameTv.setText(info.name);
		holder.descTv.setText(info.desc);
		holder.authorTv.setText(info.author);
		if (info.isNew) {
			holder.newTv.setVisibility(View.VISIBLE);
		} else {
			holder.newTv.setVisibility(View.GONE);
		}
		Bitmap bmpIcon;
		
		if (info.iconUrl != null && !"".equals(info.iconUrl))
		{
			// Tagging the view with the URL lets the callback find it later. If the row has been
			// recycled for another app its tag has changed, so a late bitmap is not drawn into the
			// wrong row.
			holder.iconIv.setTag("http://res.m.snyu.com" + info.iconUrl); 
			bmpIcon = AsyncImageLoader.loadImage(mContext, "http://res.m.snyu.com" + info.iconUrl,
					new AsyncImageLoader.Callback() {
						public void imageLoaded(Bitmap imageBitmap,
								String imageUrl) {
							View view = group.findViewWithTag(imageUrl);
							if (view != null && view instanceof ImageView && imageBitmap != null) {
								((ImageView) view).setImageBitmap(imageBitmap);
							}
						}
					});
			// A bitmap returned right away is shown at once; otherwise the placeholder icon stays
			// until the callback fires.
			if (bmpIcon != null) { 
				holder.iconIv.setImageBitmap(bmpIcon);
			}else {  
				holder.iconIv.setImageResource(MiscUtil.getDrawableResIDByName(mContext,"sdw_recommend_icon"));
			}
	 	} else {   
			holder.iconIv.setImageResource(MiscUtil.getDrawableResIDByName(mContext,"sdw_recommend_icon"));
		}
		
		// Status 1 shows download, 2 shows installed and 0 shows update. Any other value leaves
		// the button's look as it was from its previous binding.
		if (info.installStatus == 1) {
			holder.downloadBtn.setBackgroundResource(MiscUtil.getDrawableResIDByName(mContext,
					"sdw_recommend_btn_download_style"));
			holder.downloadBtn.setTextColor(Const.DOWNLOAD_TEXT_COLOR);
			holder.downloadBtn.setText(MiscUtil.getStringResIDByName(mContext,
					"rc_download"));
		} else if (info.installStatus == 2) {
			holder.downloadBtn.setBackgroundResource(MiscUtil.getDrawableResIDByName(mContext,
					"sdw_recommend_btn_background_gray_normal"));
			holder.downloadBtn.setTextColor(Const.INSTALLED_TEXT_COLOR);
			holder.downloadBtn.setText(MiscUtil.getStringResIDByName(mContext,
					"rc_installed"));
		} else if (info.installStatus == 0) {
			holder.downloadBtn.setBackgroundResource(MiscUtil.getDrawableResIDByName(mContext,
					"sdw_recommend_btn_update_style"));
			holder.downloadBtn.setTextColor(Const.DOWNLOAD_TEXT_COLOR);
			holder.downloadBtn.setText(MiscUtil.getStringResIDByName(mContext,
					"rc_update"));
		}
		// Only download and update rows get a click action. Clearing the listener otherwise stops
		// a recycled row from keeping an earlier item's action.
		if ((info.installStatus == 1) || (info.installStatus == 0)) {
			holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String url = MiscUtil.getDownloadUrl(info.downloadUrl, info.appId);
					// The status is read again at click time, so a refresh that happens after
					// binding decides the suffix.
					if (info.installStatus == 1) {
						url += "&status=install";
					} else if (info.installStatus == 0) {
						url += "&status=update";
					}
					DownloadAppFileTask downloadTask = new DownloadAppFileTask(
							mContext, callback);
					downloadTask.setUrl(url);
					downloadTask.setSavePath(Settings
							.getAppDownloadPath(mContext));
					downloadTask.setContinue(true);
					downloadTask.setAppKey(info.appId, info.name);
					downloadTask.setAppBitmap(info.iconBitmap);
					DownloadInfoList downloadInfoList = DataCenter
							.getInstance().listDownload;
					DownloadInfo downloadInfo = null;
					// The lookup uses the full URL including its status suffix, so a stored record
					// matches only if it was made for the same status.
					if (downloadInfoList != null) {
						downloadInfo = downloadInfoList
								.getDownloadInfoByUrl(url);
					}
					// A known record is resumed under its stored cookie; otherwise the task runs
					// as a new download.
					if (downloadInfo != null) {
						TaskManager.rerun(downloadInfo.nCookie, downloadTask);
					} else {
						TaskManager.run(downloadTask, null, false);
					}
				}
			});
		} else {
			holder.downloadBtn.setOnClickListener(null);
		}
		return convertView;
	}

	/**
	 * Recomputes each app's install status against the installed packages, re-sorts the same list
	 * in place by AppInfo's ordering, and redraws the rows.
	 */
	public final void refresh() {
		List<AppInfo> appList = (List) mAppList;
		PackageManager packageManager = mContext.getPackageManager();
		for (AppInfo app:appList) {
			app.setInstallStatus(mContext,packageManager);
		}

		Collections.sort(appList);
		notifyDataSetChanged();
	}

	/**
	 * Replaces the list reference without copying it, then redraws.
	 */
	public final void setAppList(List appList) {
		this.mAppList = appList;
		notifyDataSetChanged();
	}

	/**
	 * Looks up the child views by resource name once per inflated row, so getView can reuse them.
	 */
	class AppItemHolder {
		TextView nameTv;   // 应用名称
		TextView descTv;   // 描述
		TextView authorTv; // 作者
		ImageView iconIv;  // 图标
		Button downloadBtn;// 下载按钮
		TextView newTv;    // 新
		
	    final AppListAdapter adapter;

		AppItemHolder(AppListAdapter adapter,View view) {
			this.adapter = adapter;  
			nameTv = (TextView) view.findViewById(MiscUtil.getIdResIDByName(adapter.mContext, "app_name"));
			descTv = (TextView) view.findViewById(MiscUtil.getIdResIDByName(adapter.mContext, "app_desc"));
			authorTv = (TextView) view.findViewById(MiscUtil.getIdResIDByName(adapter.mContext, "app_author"));
			iconIv = (ImageView) view.findViewById(MiscUtil.getIdResIDByName(adapter.mContext, "app_icon"));
			downloadBtn = (Button) view.findViewById(MiscUtil.getIdResIDByName(adapter.mContext, "app_download"));
			newTv = (TextView) view.findViewById(MiscUtil.getIdResIDByName(adapter.mContext, "app_new"));
		}
	}
}
