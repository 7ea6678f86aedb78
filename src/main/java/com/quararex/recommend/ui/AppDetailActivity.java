/*
 * Shows the detail screen for one app. onCreate reads the appid and appname extras and finds the
 * AppInfo in the DataCenter list, falling back to the database. fillView then copies its fields,
 * icon and screenshots into views looked up by resource name. The download button builds a
 * DownloadAppFileTask and either reruns a recorded download matched by URL or starts a new one
 * through TaskManager. Results return through doCallBack, which installs a finished APK or shows a
 * failure toast, while uiHandler carries install and toast requests to the main thread.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.a.a.TaskCallback;
import com.quararex.a.a.TaskManager;
import com.quararex.a.d.PackageUtil;
import com.quararex.a.d.TextUtil;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.task.AsyncImageLoader;
import com.quararex.recommend.task.DownloadAppFileTask;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.Settings;

import java.util.Map;

public class AppDetailActivity extends Activity implements TaskCallback {

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at this activity, so a
	 * newer instance created before an older one is destroyed is not wiped out.
	 */
	private static AppDetailActivity mInstance = null;

	/**
	 * Null when the extras are missing or the app is found neither in memory nor in the database;
	 * fillView, refreshDownloadBtn and the click listener return early in that case.
	 */
	AppInfo mAppInfo;
	
	private View.OnClickListener mDownloadBtnOnClickListener;
	
	/**
	 * Message codes: 0 installs the APK whose path is in obj, 1 shows the network-failure toast, 2
	 * shows the download-started toast; any other code does nothing here.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				String strPath = (String) msg.obj;
				PackageUtil.installApk(AppDetailActivity.this, strPath);
				break;
			}
			case 1 :
				TextUtil.showToast(getApplicationContext(), "网络连接异常，下载失败");
				
				break;		
			case 2 :
				TextUtil.showToast(getApplicationContext(), "开始下载");
				
				break;		
			}
			
			super.handleMessage(msg);
		}
	};

	/**
	 * Each view is found by resource name and null-checked, so a layout lacking one of them just
	 * skips that field.
	 */
	private void fillView(final AppInfo ai) {
		if (ai == null)
			return;

		// app name
		TextView appName = (TextView) findViewById(MiscUtil.getIdResIDByName(
				this, "appNameTextView"));
		if (appName != null)
			appName.setText(ai.name);

		// app author
		TextView appAuthor = (TextView) findViewById(MiscUtil.getIdResIDByName(
				this, "appauthorTextView"));
		if (appAuthor != null)
			appAuthor.setText(ai.author);

		// app download number
		TextView appDownNum = (TextView) findViewById(MiscUtil
				.getIdResIDByName(this, "appDownNumTextView"));
		if (appDownNum != null)
			appDownNum.setText("下载数量:" + ai.downloadNum);

		// app desc
		TextView appDesc = (TextView) findViewById(MiscUtil.getIdResIDByName(
				this, "appDescTextView"));
		if (appDesc != null)
			appDesc.setText(ai.desc.replaceAll("\r", "").replaceAll("\n", ""));

		// app createTime
		TextView appCreateTime = (TextView) findViewById(MiscUtil
				.getIdResIDByName(this, "appCreateTimeTextView"));
		if (appCreateTime != null)
			appCreateTime.setText(ai.createTime);

		// app version
		TextView appVersion = (TextView) findViewById(MiscUtil
				.getIdResIDByName(this, "appVersionTextView"));
		if (appVersion != null)
			appVersion.setText(ai.pkgVersionName);

		// app size
		TextView appSize = (TextView) findViewById(MiscUtil.getIdResIDByName(
				this, "appSizeTextView"));
		if (appSize != null)
			appSize.setText(ai.pkgSize);

		// app language
		TextView appLanguage = (TextView) findViewById(MiscUtil
				.getIdResIDByName(this, "appLanguageTextView"));
		if (appLanguage != null)
			appLanguage.setText(ai.language);
		
		// app icon view
		final ImageView appIcon = (ImageView) findViewById(MiscUtil
				.getIdResIDByName(this, "appIconImageView"));
		// The placeholder background is set only when the model has no cached bitmap; a loaded
		// image is drawn over it as the view's image.
		if (ai.iconBitmap == null && appIcon != null) {
			appIcon.setBackgroundResource(MiscUtil.getDrawableResIDByName(this,
					"sdw_recommend_icon_backimg"));
		}

		// Both the bitmap returned here and the one passed to the callback are applied, covering
		// an image available at once as well as one delivered later.
		Bitmap bitmap = AsyncImageLoader.loadImage(this, "http://images.example"
				+ ai.iconUrl, new AsyncImageLoader.Callback() {
			@Override
			public void imageLoaded(Bitmap dbitmap, String imageUrl) {
				if (dbitmap != null && appIcon != null) {
					appIcon.setImageBitmap(dbitmap);
				}
			}
		});

		if (bitmap != null && appIcon != null) {
			appIcon.setImageBitmap(bitmap);
		}
		
		//download button
		refreshDownloadBtn();
		
		//gallary
		Gallery gallery = (Gallery) findViewById(MiscUtil.getIdResIDByName(this,
		"gallery"));
		if (gallery != null) {
			// screenShotUrl holds semicolon-separated paths; for example "a.png;b.png;c.png" gives
			// three items, and setSelection(3 / 2) selects index 1, the middle one.
			String[] picturePaths = ai.screenShotUrl.split(";");

			gallery.setAdapter(new ImageAdapter(this, AppDetailActivity.this, picturePaths));

			gallery.setSelection(picturePaths.length / 2);
		}

	}

	/**
	 * Returns null before any detail screen is created and after the last one is destroyed.
	 */
	public static AppDetailActivity getInstance() {
		return mInstance;
	}

	private void initView() {
		Button backBt = (Button) findViewById(MiscUtil.getIdResIDByName(this, "back"));
		if (backBt != null) {
			backBt.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppDetailActivity.this.finish();
				}
			});
		}
		
		// Kept in a field so refreshDownloadBtn can attach it again or remove it depending on
		// install status.
		mDownloadBtnOnClickListener = new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAppInfo != null) {
					DownloadAppFileTask task = null;
					// installStatus 1 appends the install suffix and 0 the update suffix; any
					// other value leaves the URL as returned.
					String url = MiscUtil.getDownloadUrl(mAppInfo.downloadUrl, mAppInfo.appId);
					if( mAppInfo.installStatus == 1 )
						url += "&status=install";

					if( mAppInfo.installStatus == 0 )
						url += "&status=update";					
					
					task = new DownloadAppFileTask(AppDetailActivity.this, AppDetailActivity.this);
					task.setUrl(url);
					task.setSavePath(Settings.getAppDownloadPath(AppDetailActivity.this));
					task.setAppKey(mAppInfo.appId, mAppInfo.name);
					task.setAppBitmap(mAppInfo.iconBitmap);
					
					DownloadInfo downloadInfo = null;
					// The recorded download is matched on the full URL, suffix included, so
					// install and update downloads of one app are separate entries; a match is
					// restarted under its nCookie, otherwise a new task is run.
					DownloadInfoList dlList = DataCenter.getInstance().listDownload;
					if( dlList != null ) {
						downloadInfo = dlList.getDownloadInfoByUrl(url);
					}
					
					if( downloadInfo != null ) {
						TaskManager.rerun(downloadInfo.nCookie, task);
					} else {
						TaskManager.run(task, null, false);
					}
				}
			}
		};

		// download button
		Button downloadbBt = (Button) findViewById(MiscUtil.getIdResIDByName(this,
		"downloadButton"));
		// Attached here in any case; refreshDownloadBtn, called later from fillView, removes it
		// when the app is already installed.
		downloadbBt.setOnClickListener(mDownloadBtnOnClickListener);

	}

	
	/**
	 * Reached from doCallBack for task type 104 with errcode 110, meaning the file already exists:
	 * message 0 makes the handler install the file at the path argument, and a direct-install or
	 * direct-update event is recorded depending on installStatus. For other failure codes the
	 * matching download entry is set to status 3 and the network-failure toast is posted.
	 */
	private void processDownloadFile(Map args) {
		Integer errCode = (Integer) args.get("errcode");
		if (errCode == null || errCode.intValue() != 1) {
			if (errCode.intValue() == 110) { //已存在，直接安装
				Message msg = new Message();
				msg.what = 0;
				msg.obj = args.get("path");
				uiHandler.sendMessage(msg);
				
				if (mAppInfo.installStatus == 1) {
					StatAgent.onEvent(this, "download_install_direct",
							mAppInfo.appId);
				} else if (mAppInfo.installStatus == 0) {
					StatAgent.onEvent(this, "update_install_direct",
							mAppInfo.appId);
				}	
			} else {						
				String appKey = (String) args.get("appkey");
				DownloadInfo downloadInfo = DataCenter.getInstance().listDownload
						.getDownloadInfo(appKey);
				if (downloadInfo != null ) {
					downloadInfo.nStatus = 3 ;//下载失败
					
					Message msg = new Message();
					msg.what = 1;
					uiHandler.sendMessage(msg);
				}
				return;
			}
		}
		
		Message msg = new Message();
		msg.what = 3;
		uiHandler.sendMessage(msg);
	}
	
	/**
	 * Errcode 1 means success: a type 104 result installs the APK at path, while a type 107 result
	 * only has its path checked. On failure only type 104 is handled.
	 */
	@Override
	public void doCallBack(Map args) {
		Integer nTaskType = (Integer) args.get("tasktype");
		if (nTaskType != null) {
			Integer errCode = (Integer) args.get("errcode");
			if (errCode != null && errCode.intValue() == 1) {
				if (nTaskType.intValue() == 104) {

					String strPath = (String) args.get("path");
					// A missing or blank path is only logged and no install is attempted.
					if (strPath != null && !strPath.trim().equalsIgnoreCase("")) {
						PackageUtil.installApk(this, strPath);
					} else {
						Log.d("Rmd1.0.3", "invalid download path");
					}

				} else if (nTaskType.intValue() == 107) {

					String strPath = (String) args.get("path");

					if (strPath == null || strPath.trim().equalsIgnoreCase("")) {
						Log.d("Rmd1.0.3", "invalid download path");
					}
				}
			} else {
				if (nTaskType.intValue() == 104) {
					// A missing errCode is a failure, as any code other than 110 is.
					if( errCode != null && errCode.intValue() == 110) { //已存在，直接安装
						processDownloadFile(args);
					} else {
						// The toast names the app when its AppInfo is found by appkey; the return
						// keeps the generic toast from showing as well.
						String appKey = (String) args.get("appkey");
						if (appKey != null) {
							AppInfo ai = DataCenter.getInstance().getAppInfoList().getAppInfo(appKey);
							if (ai != null && ai.name != null) {
								TextUtil.showToast(AppDetailActivity.this, ai.name + "下载失败，请稍后重试");
								return;
							}
						}
						TextUtil.showToast(AppDetailActivity.this, "下载失败，请稍后重试");
					}

				}
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(MiscUtil.getLayoutResIDByName(this, "sdw_recommend_soft_detail"));

		mInstance = this;
		// Timing starts before initView, so detail_loadtime covers view setup, lookup and
		// fillView; for example start 1000 and end 1250 reports "250".
		long startTime = System.currentTimeMillis();
		initView();

		// Without an intent or extras there is nothing to show, so the activity finishes.
		if (getIntent() == null) {
			this.finish();
		} else if (getIntent().getExtras() == null) {
			this.finish();
		} else {

			String appId = getIntent().getStringExtra("appid");
			String appName = getIntent().getStringExtra("appname");

			// Both extras are required; if either is missing the screen stays open but empty.
			if (appId != null && appName != null) {
				TextView tv = (TextView) findViewById(MiscUtil.getIdResIDByName(
						this, "titleNameView"));
				if (tv != null) {
					tv.setText(appName);
				}

				mAppInfo = DataCenter.getInstance().listAppInfo
						.getAppInfo(appId);

				// The database row is merged into the in-memory list and then read back from it,
				// so this screen works on the list's entry.
				if (mAppInfo == null) {// 如果在首页没找到对象，则从数据库查一次
					DataCenter.getInstance().listAppInfo
							.updateAppInfo(DataCenter.getInstance()
									.getDB().getAppInfo(appId));
					mAppInfo = DataCenter.getInstance().listAppInfo
							.getAppInfo(appId);
				}

				fillView(mAppInfo);

				// Stats are recorded only when an app was actually found.
				if (mAppInfo != null) {
					StatAgent.onEvent(this.getApplicationContext(), 
							"into_detailActivity");
					StatAgent.onEvent(this.getApplicationContext(), 
							"into_whichDetail", mAppInfo.appId);
					
					long endTime = System.currentTimeMillis();
					long d = endTime - startTime;
					StatAgent.onEvent(this.getApplicationContext(), 
							"detail_loadtime", String.valueOf(d));
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mInstance == this) {
			mInstance = null;
		}
	}

	public void refreshDownloadBtn() {
		if (mAppInfo != null) {
			// Called before installStatus is read below, so calling this method after an install
			// or removal redraws the button from current data.
			mAppInfo.setInstallStatus(this, null);
		} else {
			return;
		}
		int nButtonFocus = mAppInfo.installStatus;
		// setup install button
		Button installButton = (Button) findViewById(MiscUtil.getIdResIDByName(this,
				"downloadButton"));
		if (installButton != null) {
			if (nButtonFocus == 1) {
				installButton.setBackgroundResource(MiscUtil
						.getDrawableResIDByName(this, "sdw_recommend_btn_download_style"));
				installButton.setTextColor(Const.DOWNLOAD_TEXT_COLOR);
				installButton.setText(MiscUtil.getStringResIDByName(this,
						"rc_download"));
			} else if (nButtonFocus == 2) {
				installButton.setBackgroundResource(MiscUtil
						.getDrawableResIDByName(this,
								"sdw_recommend_btn_background_gray_normal"));
				installButton.setTextColor(Const.INSTALLED_TEXT_COLOR);
				installButton.setText(MiscUtil.getStringResIDByName(this,
						"rc_installed"));
			} else if (nButtonFocus == 0) {
				installButton.setBackgroundResource(MiscUtil
						.getDrawableResIDByName(this, "sdw_recommend_btn_update_style"));
				installButton.setTextColor(Const.DOWNLOAD_TEXT_COLOR);
				installButton.setText(MiscUtil.getStringResIDByName(this,
						"rc_update"));
			}
			// Any value other than 1 or 0 clears the listener, so the installed-state button does
			// nothing when tapped.
			if (nButtonFocus == 1 || nButtonFocus == 0) {
				installButton.setOnClickListener(mDownloadBtnOnClickListener);
			} else {
				installButton.setOnClickListener(null);
			}
		}
	}
}
