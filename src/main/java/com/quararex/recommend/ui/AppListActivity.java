/*
 * Displays a list of recommended apps and reacts to the results of background tasks. onCreate
 * shows data already held in DataCenter, or reads it from the database first, then starts the
 * AppManager update and upload tasks with this activity as their TaskCallback. doCallBack
 * dispatches each result by its "tasktype" and "errcode" entries: it refreshes the list, installs
 * a downloaded APK, shows a toast, or puts an error message in the loading text. Download results
 * can also go through uiHandler, which installs the APK or shows toasts. The static mInstance lets
 * other code reach the live activity.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.a.a.ErrorCodes;
import com.quararex.a.a.TaskCallback;
import com.quararex.a.d.PackageUtil;
import com.quararex.a.d.TextUtil;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.listview.AppListAdapter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.receiver.PackageInfoReceiver;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.util.MiscUtil;

import java.util.ArrayList;
import java.util.Map;

public class AppListActivity extends Activity implements AdapterView.OnItemClickListener,
	TaskCallback
{
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at the instance being
	 * destroyed, so destroying an older instance does not clear a newer one's reference.
	 */
	private static AppListActivity mInstance = null;
	public static AppListActivity getInstance(){
		return mInstance;
	}
	
    /**
     * UI对象
     */
    private ListView mAppListView = null;
    /**
     * Starts visible while the list is hidden (see initView); the two swap as soon as the list
     * data is non-empty.
     */
    private View mLoadingView;
    
    /**
     * ListView节点列表数据
     */
    private ArrayList mAppListItems = null;

	private AppListAdapter mAppListAdapter = null;
	/**
	 * Start time in milliseconds, taken in onCreate, used to compute the list_loadtime value.
	 */
	private long nBeginTime = 0;
	/**
	 * Guards list_loadtime: loadCacheListView reports it and sets this flag, and refreshListView
	 * reports only while the flag is false. When onCreate finds data already in memory, the flag
	 * is set before any load, so no time is reported.
	 */
	private boolean bHasCached = false;
	
    /**
     * Activity创建
     * @param savedInstanceState
     * @return none
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The layout and view ids are resolved from resource names at run time through MiscUtil,
        // not from generated constants.
        int layoutId = MiscUtil.getLayoutResIDByName(this,
                "sdw_recommend_list");
        setContentView(layoutId);
        
        // Taken after setContentView but before initView and the data load, so the measured time
        // includes both.
        nBeginTime = System.currentTimeMillis();
          
        initView();
              
        mInstance = AppListActivity.this;
        
        AppInfoList ll = DataCenter.getInstance().listAppInfo;
        // Reuses an in-memory list with at least one entry; a null or empty list falls through to
        // the database read.
        if(ll != null && ll.getSize() > 0){
        	bHasCached = true;
        	refreshListView();
        }else{
        	//先在本页面启动从数据库中读取数据进行显示
	        DataCenter.getInstance().listAppInfo = DataCenter.getInstance().getDB().getAppInfoList();
	        AppInfoList tmpListAppInfo = DataCenter.getInstance().listAppInfo;
	        // Shows the database data only if it is non-empty; otherwise the loading view stays
	        // until a task callback calls refreshListView.
	        loadCacheListView();
        }
        
        //每次进入列表页面，需要判断列表数据是否需要更新
        AppManager.updateAppListCache(this, AppListActivity.this);
        
        //每次进入列表页面，需要判断应用名称的数据是否需要更新
        AppManager.updateAppNameCache(this, AppListActivity.this);
        
        //每次进入列表页面，需要判断是否有需要上传的操作日志
        AppManager.uploadActionLog(this, AppListActivity.this);
        
        //每次进入列表页面，需要判断是否有需要上传的APP数据
        AppManager.uploadAppInfo(this, AppListActivity.this);
        
        //每次进入列表页面，需要判断通知被点击上报的操作日志是否需要上传
        AppManager.checkNotify(this, AppListActivity.this);
        
        //注册监听应用安装事件
        PackageInfoReceiver.registerReceiver(this, null);
        
        // Counts every entry to this screen, whichever path onCreate took.
        StatAgent.onEvent(getApplicationContext(), "into_listActivity");
	}
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	if(mInstance == this){
    		mInstance = null;
    	}
	}
    
    /**
     * 初始化视图
     * @return none
     */
    private void initView() {
    	//返回按钮
        Button BackButton = (Button) findViewById(MiscUtil.getIdResIDByName(this,
                "back"));
        // findViewById returns null when the resolved id is not in the layout, so every view is
        // null-checked before use.
        if (BackButton != null)
        {
        	BackButton.setOnClickListener(new View.OnClickListener() {
        	    public void onClick(View v) {
        	        AppListActivity.this.finish();
        	    }
        	});
        }
        
    	mLoadingView = (View) findViewById(MiscUtil.getIdResIDByName(this,
                "loading"));
        if(mLoadingView != null) mLoadingView.setVisibility(View.VISIBLE);

        mAppListView = (ListView)findViewById(MiscUtil.getIdResIDByName(this,
                "app_list"));
        if(mAppListView != null) {
        	mAppListView.setVisibility(View.GONE);
        	mAppListView.setOnItemClickListener(this);
        }
    }
    
    /**
     * refresh列表
     * 回调接口 完成数据获取后刷新
     * @return none
     */
    public void refreshListView() {
    	// Rebuilds the adapter on each call, so the list reference used by onItemClick is replaced
    	// along with the adapter.
    	mAppListItems = DataCenter.getInstance().getAppInfoList().getListArrayData();
    	// An empty or null list leaves the loading view showing and the list hidden.
    	if(mAppListItems != null && mAppListItems.size()>0) {
	    	mAppListAdapter = new AppListAdapter(AppListActivity.this, mAppListItems, AppListActivity.this);
	    	if(mAppListView != null) {
	    		mAppListView.setAdapter(mAppListAdapter);
	    		mAppListView.setVisibility(View.VISIBLE);
	    	}
	        if(mLoadingView != null) mLoadingView.setVisibility(View.GONE);
    	}
        if(!bHasCached){
        	long nEndTime = System.currentTimeMillis();
    		// For example, a start at 1000 ms and an end at 1350 ms report "350".
    		long nTime = nEndTime - nBeginTime;
    		StatAgent.onEvent(getApplicationContext(), "list_loadtime", String.valueOf(nTime));
        }
    }
    /**
     * 加载缓存中的数据列表
     * @return none
     */
    private void loadCacheListView() {
        mAppListItems = DataCenter.getInstance().getAppInfoList().getListArrayData();
        if(mAppListItems != null && mAppListItems.size()>0) 
        {
        	mAppListAdapter = new AppListAdapter(AppListActivity.this, mAppListItems, AppListActivity.this);
        	if(mAppListView != null) {
        		mAppListView.setAdapter(mAppListAdapter);
        		mAppListView.setVisibility(View.VISIBLE);
        	}
	        if(mLoadingView != null) mLoadingView.setVisibility(View.GONE);
	        bHasCached = true;
	        long nEndTime = System.currentTimeMillis();
			long nTime = nEndTime - nBeginTime;
			StatAgent.onEvent(getApplicationContext(), "list_loadtime", String.valueOf(nTime));
        }
    }
	/**
	 * position indexes mAppListItems, the same list the current adapter was built from.
	 */
	public void onItemClick(AdapterView a, View v, int position, long id) {
    	AppInfo el = (AppInfo)mAppListItems.get(position);
    	if(el != null) {
    		Intent itn = new Intent(this, AppDetailActivity.class);      
			itn.putExtra("appid", el.appId);
			itn.putExtra("appname", el.name);
            startActivity(itn);   			
    	}
	}

	/**
	 * An errcode of 1 means success. Task 104 then installs the APK at "path", and task 102
	 * refreshes the list. Any other code for task 104 goes to processDownloadFile (110) or shows a
	 * failure toast, and tasks 101 and 102 show the code's message.
	 */
	public void doCallBack(Map params) {
		Integer taskType = (Integer) params.get("tasktype");
		if(taskType == null) {
			return;
		}
		
		Integer nErrCode = (Integer) params.get("errcode");		
		if(nErrCode != null && nErrCode == 1) {
			if(taskType == 104) {
				String sApkDownLoadPath = (String) params.get("path");
				// A null or blank path skips the install without any message.
				if(sApkDownLoadPath != null && !sApkDownLoadPath.trim().equalsIgnoreCase("")) PackageUtil.installApk(this, sApkDownLoadPath);
			} else if(taskType == 102) {
				refreshListView();
			} 
		} else {
			if(taskType == 104) {
		    	if(nErrCode != null && nErrCode == 110) {
	    			processDownloadFile(params);
	    		} else {
	    			String sAppKey = (String) params.get("appkey");
	    			if(sAppKey != null) {
	    				// Looks up the app by its key so the failure toast can include the app
	    				// name; a missing key, app or name falls back to the generic text.
	    				AppInfo infoApp = DataCenter.getInstance().getAppInfoList().getAppInfo(sAppKey);
	    				if(infoApp != null && infoApp.name != null) {
	    					TextUtil.showToast(this, infoApp.name + "" + "下载失败，请稍后重试");
	    				} else {
	    					TextUtil.showToast(this, "下载失败，请稍后重试");
	    				}  				
	    			} else {
	    				TextUtil.showToast(this, "下载失败，请稍后重试");
	    			}
	    		}
			} else if(taskType == 102 || taskType == 101) {
				// The loading text is still visible on an error because the list has not replaced
				// it yet.
				TextView loadingText = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "loadingTextView"));
				if(loadingText != null) loadingText.setText(ErrorCodes.getMessage(nErrCode));
			}
		}
	}			
	
	/**
	 * It is only called with errcode 110. Tracing that value: it is not 1, so the outer branch
	 * runs. 110 equals nRealErr, so the else branch queues an install of "path", records an
	 * install stat, and then message 3 is sent.
	 */
	private void processDownloadFile(Map params) {
		Integer nStartDownload = (Integer) params.get("errcode");
		if(nStartDownload == null || nStartDownload != 1) {
			int nRealErr = 110;
			if(nStartDownload.intValue() != nRealErr) {
				String sAppKey = (String) params.get("appkey");			   
				DownloadInfo info = DataCenter.getInstance().listDownload.getDownloadInfo(sAppKey);
				if(info != null) {
					// Marks the download entry with status 3 and then queues message 1, which
					// shows the network-failure toast.
					info.nStatus = 3;

					Message m = new Message();
					m.what = 1;
					uiHandler.sendMessage(m);
				}
				return;
			} else {
				Message message = new Message();
				message.what = 0;
				String sApkPath = (String) params.get("path");
				message.obj = sApkPath;
				uiHandler.sendMessage(message);
				String sAppKey = (String) params.get("appkey");
				if(sAppKey != null) {
					AppInfo infoApp = DataCenter.getInstance().listAppInfo.getAppInfo(sAppKey);
					if(infoApp != null) {
						// installStatus 1 records download_install_direct and 0 records
						// update_install_direct; any other value records nothing.
						if(infoApp.installStatus == 1) {
							StatAgent.onEvent(this, "download_install_direct", infoApp.appId);
						} else if (infoApp.installStatus == 0) {
							StatAgent.onEvent(this, "update_install_direct", infoApp.appId);
                        }
					}
				}
			}
		}
		
		// Message 3 reaches the handler but has no action there.
		Message m = new Message();
		m.what = 3;
		uiHandler.sendMessage(m);		
	}
	
	/**
	 * Created with the no-argument Handler constructor while the activity is built, so messages
	 * run on that thread's Looper, the main thread for an Activity.
	 */
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0://download finish
					String sApkPath = (String)msg.obj;		
					 PackageUtil.installApk(AppListActivity.this, sApkPath);
					 break;
				case 1://network wrong
					TextUtil.showToast(getApplicationContext(), "网络连接异常，下载失败");
					break;
				case 2:
					TextUtil.showToast(getApplicationContext(), "开始下载");
					break;
				case 3:
					break;				
			}
			super.handleMessage(msg);
		}
	}; 
	

}
