/*
 * Shows DataCenter's download entries in a list with a bottom toolbar, and lets the user pause,
 * resume, restart, install or delete each entry by tapping it or through its long-press menu. The
 * entry's nStatus decides what is offered and done. Resuming and restarting build a new
 * DownloadAppFileTask with this activity as its callback, and hand it to TaskManager. Deleting
 * stops the task, removes the file, the list entry, the database row and the notification. From
 * three seconds after onCreate until onDestroy, refreshTask sends message 0 to uiHandler each
 * second, and that redraws the list from the adapter.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.a.a.TaskCallback;
import com.quararex.a.a.TaskManager;
import com.quararex.a.c.Task;
import com.quararex.a.d.PackageUtil;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.listview.DownloadItemListAdapter;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.model.phoneinfo.ScreenInfo;
import com.quararex.recommend.task.DownloadAppFileTask;
import com.quararex.recommend.task.TaskConst;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class DownloadActivity extends Activity implements OnItemClickListener, TaskCallback{
	private ListView downloadListView = null;
	/**
	 * Filled from DataCenter's download list in initListView and given to the adapter; onItemClick
	 * indexes it by the clicked position.
	 */
	private ArrayList downloadListViewItems = null;
	DownloadItemListAdapter downloadAdapter = null;
	private LinearLayout downloadListViewLayout = null;
	
	static final int LISTVIEWITEM_IMAGE_ID=10000;	
	static final int LISTVIEWITEM_FILE_NAME=10001;	
	static final int LISTVIEWITEM_PERCENT=10002;	
	static final int LISTVIEWITEM_PROCESSBAR=10003;	
	static final int LISTVIEWITEM_TIME=10004;	
	static final int LISTVIEWITEM_PROCESS=10005;	
	static final int LISTVIEWITEM_STATUS=10006;	
	
	/**
	 * Context menu item ids, added in onCreateContextMenu and dispatched on in
	 * onContextItemSelected.
	 */
	static final int MENU_ID_PAUSE=1;
	static final int MENU_ID_CANCEL=2;
	static final int MENU_ID_CONTINUE=3;
	static final int MENU_ID_DELETE_DOWNLOAD=4;
	static final int MENU_ID_REDOWNLOAD=5;
	static final int MENU_ID_INSTALL=6;
	
	/**
	 * Sizes in dp, converted with MiscUtil.dp2px before use: the back button is BUTTON_HEIGHT
	 * square and the toolbar TOOLBAR_HEIGHT tall.
	 */
	public static final int BUTTON_HEIGHT = 40;
	public static final int TOOLBAR_HEIGHT = 45;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("下载管理");
		
		RelativeLayout stage = new RelativeLayout(this);
		stage.setBackgroundColor(Color.WHITE);
		stage.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		LayoutParams lp;		
		
		downloadListViewLayout = new LinearLayout(this);
		lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		stage.addView(downloadListViewLayout,lp);

		downloadListView = new ListView(this);
		downloadListView.setCacheColorHint(Color.TRANSPARENT);
		lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		downloadListViewLayout.addView(downloadListView,lp);
		
		// Must run after downloadListView exists, since it sets the adapter on it, and before the
		// empty check, which reads the items it loads.
		initListView();
		
		// With no entries, a centered warning image and message fill the list layout and the list
		// view is hidden; deleteDownload builds the same view when the last entry is removed.
		if(downloadListViewItems==null || downloadListViewItems.size()==0 ){
			LinearLayout noDownloadLayout = new LinearLayout(this);
			lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			noDownloadLayout.setBackgroundColor(Color.WHITE);
			
			noDownloadLayout.setGravity(Gravity.CENTER);
			
			downloadListViewLayout.addView(noDownloadLayout,lp);
			
			ImageView noDownloadImg = new ImageView(this);
			noDownloadImg.setBackgroundResource(MiscUtil.getDrawableResIDByName(this, "sdw_warning"));
			noDownloadLayout.addView(noDownloadImg);
			
			TextView noDownloadText = new TextView(this);
			noDownloadText.setTextColor(Color.BLACK);
			noDownloadText.setText("亲，没有下载内容哦");
			noDownloadText.setTextSize(20f);
			noDownloadLayout.addView(noDownloadText);
			noDownloadLayout.setVisibility(View.VISIBLE);
			downloadListView.setVisibility(View.GONE);
		}else{
			downloadListView.setVisibility(View.VISIBLE);
		}
		
		// 底部tool bar
		RelativeLayout toolBar = new RelativeLayout(this);
		toolBar.setBackgroundColor(0xff333333);
		RelativeLayout.LayoutParams toolBarLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, MiscUtil.dp2px(TOOLBAR_HEIGHT));
		// Added after the list layout, so it is drawn above it along the bottom edge of the stage.
		toolBarLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		stage.addView(toolBar, toolBarLp);
		

		// back button
		final Button button = new Button(this);
		// Swaps the pressed and normal back images on touch down and up; returning false leaves
		// the event unconsumed so the click listener still fires.
		View.OnTouchListener btnTouchChange = new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					button.setBackgroundResource(MiscUtil.getDrawableResIDByName(DownloadActivity.this, "sdw_back_h"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					button.setBackgroundResource(MiscUtil.getDrawableResIDByName(DownloadActivity.this, "sdw_back_n"));
				}
				return false;
			}
		};
		button.setId(1000);
		button.setHeight(MiscUtil.dp2px(BUTTON_HEIGHT));
		button.setWidth(MiscUtil.dp2px(BUTTON_HEIGHT));
		button.setBackgroundResource(MiscUtil.getDrawableResIDByName(this, "sdw_back_n"));
		button.setOnTouchListener(btnTouchChange);
		button.setOnClickListener(closeBtnClickListener);

		// Falls back to 320 px when ScreenInfo has no instance.
		int width = 320;
		ScreenInfo info = ScreenInfo.getInstance();
		if(info!=null){
			width = info.getHorizontalSize();
		}
		// The back cell is a fifth of the screen width and this padding centers the button in it;
		// for width 480 and dp2px(40) of 60, the cell is 96 px and the padding (96 - 60) / 2 = 18.
		int padding = (width / 5 - MiscUtil.dp2px(BUTTON_HEIGHT))/2;
		// Right-aligned in the toolbar; addView applies backLp, in place of the params set on back
		// itself.
		RelativeLayout.LayoutParams backLp = new RelativeLayout.LayoutParams(width/5, LayoutParams.FILL_PARENT);
		backLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		RelativeLayout back = new RelativeLayout(this);
		back.setLayoutParams(new RelativeLayout.LayoutParams(width/5, LayoutParams.FILL_PARENT));
		back.setGravity(Gravity.CENTER);
		back.setPadding(padding, MiscUtil.dp2px(5f), padding, MiscUtil.dp2px(5f));
		back.addView(button);
		toolBar.addView(back, backLp);
	

		this.setContentView(stage);

		// The first refresh fires after three seconds; after that refreshTask reschedules itself
		// every second until onDestroy removes it.
		uiHandler.postDelayed(refreshTask, 3*1000);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending refreshTask ends its self-rescheduling loop; otherwise it would
		// keep posting after the activity is gone.
		uiHandler.removeCallbacks(refreshTask);
		super.onDestroy();
	}
   
	/**
	 * Created with the activity, so it runs on that thread; message what 0 redraws the list, and
	 * every other code is ignored.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				if(downloadAdapter!=null)
					downloadAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}				
	};
	
	// refreshes the list every second
	private Runnable refreshTask = new Runnable() {
		public void run() {
			// Each run sends a redraw and then posts itself again one second later.
			Message msg=new Message();
			msg.what = 0;
			uiHandler.sendMessage(msg);
			uiHandler.postDelayed(refreshTask, 1*1000);
		}
	};
	
	View.OnClickListener closeBtnClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			DownloadActivity.this.finish();
			
		}};
	
	/**
	 * Builds the context menu for a long-pressed list item according to its download status.
	 */
	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {  
	    // A menuInfo that is not an AdapterContextMenuInfo is logged and no menu is built.
	    AdapterView.AdapterContextMenuInfo info;
	    try {  
	         info = (AdapterView.AdapterContextMenuInfo) menuInfo;  
	    } catch (ClassCastException e) {  
	    	Log.e("Rmd1.0.3", "bad menuInfo", e);  
	    	return; 
	    }
	   // Select list item 
	   DownloadInfo downloadInfo = (DownloadInfo)downloadListView.getAdapter().getItem(info.position);
	   // A null item, or a status other than 0 to 3, leaves the menu empty.
	   if(downloadInfo==null )
		   return;
	   
	   if(downloadInfo.nStatus==0 ){
		   // downloading
		   menu.add(Menu.NONE, MENU_ID_CANCEL, Menu.NONE, "暂停下载");
		   menu.add(Menu.NONE, MENU_ID_DELETE_DOWNLOAD, Menu.NONE, "删除该软件");
		   
	   }else if(downloadInfo.nStatus==1 || downloadInfo.nStatus==3){
		   // paused or failed
		   menu.add(Menu.NONE, MENU_ID_CONTINUE, Menu.NONE, "继续下载");
		   menu.add(Menu.NONE, MENU_ID_REDOWNLOAD, Menu.NONE, "重新下载");
		   menu.add(Menu.NONE, MENU_ID_DELETE_DOWNLOAD, Menu.NONE, "删除该软件");
	   }else if(downloadInfo.nStatus==2){
		   // finished
		   menu.add(Menu.NONE, MENU_ID_INSTALL, Menu.NONE, "安装软件");
		   menu.add(Menu.NONE, MENU_ID_DELETE_DOWNLOAD, Menu.NONE, "删除该软件");
	   }
	     
	}
	 
	/**
	 * Handles the selected context menu item for the chosen list item.
	 */
	@Override  
	public boolean onContextItemSelected(MenuItem item){
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();  
	    // The item is looked up by the menu info's row id as reported by the adapter.
	    DownloadInfo downloadInfo = (DownloadInfo) downloadAdapter.getItem((int) info.id);
	    if (downloadInfo == null)  
	      return false;  
	    // Unknown ids fall through the switch and still return true, consuming the selection.
	    switch (item.getItemId()) {  
	    	case MENU_ID_CANCEL:  
	    		cancelDownloading(downloadInfo);
	    		break;  	
	    	case MENU_ID_CONTINUE:  
	    		continueDownloading(downloadInfo);
	    		break;
	    	case MENU_ID_INSTALL:
	    		installDownload(downloadInfo.strLocalPath);
	    		break;
	    	case MENU_ID_DELETE_DOWNLOAD:
	    		deleteDownload(downloadInfo);
	    		break;
	    	case MENU_ID_REDOWNLOAD:
	    		reDownloading(downloadInfo);
	    		break;
	    }  
	    return true;  
	 
	}

	private void initListView(){
		// Reads the current entries from DataCenter and builds the adapter over them; the adapter
		// also receives the list view.
		downloadListViewItems = DataCenter.getInstance().listDownload.getListArrayData();  
		downloadAdapter = new DownloadItemListAdapter(this,downloadListViewItems,downloadListView);
	    //设置Adapter
	    downloadListView.setAdapter(downloadAdapter);
	    downloadListView.setOnItemClickListener(this);
	    //注册上下文菜单
	    registerForContextMenu(downloadListView);	
 	}
	
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		Log.d("Rmd1.0.3","click item");
		// Status picks the action: 0 cancels the task, 1 or 3 resumes it, 2 installs the file at
		// strLocalPath when it is set.
		DownloadInfo downloadInfo = (DownloadInfo)downloadListViewItems.get(position);
		if(downloadInfo==null)
			return;
		if(downloadInfo.nStatus==0){
			cancelDownloading(downloadInfo);
		}else if(downloadInfo.nStatus==1 || downloadInfo.nStatus==3){
			continueDownloading(downloadInfo);
		}else if(downloadInfo.nStatus==2){
			String fn = downloadInfo.strLocalPath;
			if (fn != null) {
				PackageUtil.installApk(this, fn);
			}
		}
	}

	private void cancelDownloading(DownloadInfo downloadInfo){
		if(downloadInfo==null)
			return;
		// The task is found by the entry's nCookie. Status becomes 1 only if such a task exists,
		// but the entry is written to the database either way.
		Task task = TaskManager.getInstance().getTask(downloadInfo.nCookie);
		if (task != null) {
			task.cancelTask();
			downloadInfo.nStatus = 1;
			downloadAdapter.notifyDataSetChanged();
		}
		DataCenter.getInstance().getDB().addDownloadInfo(downloadInfo);
	}
	
	private void continueDownloading(DownloadInfo downloadInfo){
		if(downloadInfo==null)
			return;
		// Resumes only while the app key still has an AppInfo in DataCenter; otherwise nothing
		// changes.
		if (DataCenter.getInstance().getAppInfoList().getAppInfo(downloadInfo.strAppKey) == null) {
			return;
		} else {
			// The new task has continue set and goes to TaskManager.rerun under the entry's
			// cookie; status is set to 0 at once, before any progress arrives.
			DownloadAppFileTask newtask = new DownloadAppFileTask(this, this);
			newtask.setUrl(downloadInfo.strFileUrl);
			newtask.setSavePath(Settings.getAppDownloadPath(this));
			newtask.setContinue(true);
			newtask.setAppKey(downloadInfo.strAppKey, downloadInfo.strFileTitle);
			newtask.setAppBitmap(downloadInfo.bitmap);
			TaskManager.rerun(downloadInfo.nCookie, newtask);
			
			downloadInfo.nStatus=0;
			downloadAdapter.notifyDataSetChanged();
		}
	}
	
	private void installDownload(String fn){
		if (fn != null) {
			PackageUtil.installApk(this, fn);
		}
	}
	
	private void reDownloading(DownloadInfo downloadInfo){
		if(downloadInfo==null)
			return;
		
		if (DataCenter.getInstance().getAppInfoList().getAppInfo(downloadInfo.strAppKey) == null) {
			return;
		} else {
			// Same setup as continueDownloading, except continue is false and the task is started
			// with TaskManager.run, not under the entry's cookie.
			DownloadAppFileTask newtask = new DownloadAppFileTask(this, this);
			newtask.setUrl(downloadInfo.strFileUrl);
			newtask.setSavePath(Settings.getAppDownloadPath(this));
			newtask.setContinue(false);
			newtask.setAppKey(downloadInfo.strAppKey, downloadInfo.strFileTitle);
			newtask.setAppBitmap(downloadInfo.bitmap);
			TaskManager.run(newtask, null,false);
			
			downloadInfo.nStatus=0;
			downloadAdapter.notifyDataSetChanged();
		}
	}
	
	private void deleteDownload(DownloadInfo downloadInfo){
		// 停止
		cancelDownloading(downloadInfo);
		// 删除文件
		File f = new File(downloadInfo.strLocalPath);
		try {
			// Any exception while deleting is swallowed, so the entry is still removed from the
			// list and the database.
			FroceDelete(f);
		}
		catch(Exception e){
		}
		// 删除列表
		if(DataCenter.getInstance().listDownload!=null)
			DataCenter.getInstance().listDownload.deleteDownloadInfo(downloadInfo.strAppKey);
		
		DownloadInfoList listDownload = DataCenter.getInstance().listDownload;
		// The row is removed from the database by app key, after the in-memory list; the adapter
		// is then told to redraw.
		DataCenter.getInstance().getDB().deleteDownloadInfo(downloadInfo.strAppKey);
		downloadAdapter.notifyDataSetChanged();
		
		// 清除notification
		NotificationManager nm = (NotificationManager)this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(downloadInfo.nCookie);
		
		// When this removed the last entry, the empty-state view from onCreate is added again and
		// the list hidden.
		if(downloadAdapter.getCount()==0){
			LinearLayout noDownloadLayout = new LinearLayout(this);
			LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			noDownloadLayout.setBackgroundColor(Color.WHITE);
			
			noDownloadLayout.setGravity(Gravity.CENTER);
			
			downloadListViewLayout.addView(noDownloadLayout,lp);
			
			ImageView noDownloadImg = new ImageView(this);
			noDownloadImg.setBackgroundResource(MiscUtil.getDrawableResIDByName(this, "sdw_warning"));
			noDownloadLayout.addView(noDownloadImg);
			
			TextView noDownloadText = new TextView(this);
			noDownloadText.setTextColor(Color.BLACK);
			noDownloadText.setText("亲，没有下载内容哦");
			noDownloadText.setTextSize(20f);
			noDownloadLayout.addView(noDownloadText);
			noDownloadLayout.setVisibility(View.VISIBLE);
			downloadListView.setVisibility(View.GONE);
		}
	
	}
	
	
	// 实现doCallBack动作
	public void doCallBack(Map params) {
		// A missing tasktype is only logged; any type other than TASKTYPE_DOWNLOADAPKFILE is
		// ignored.
		Integer taskType = (Integer) params.get("tasktype");
		if (taskType == null) {
			Log.d("Rmd1.0.3", "can't find type in response type");
		} else if (taskType.intValue() == TaskConst.TASKTYPE_DOWNLOADAPKFILE) {
			String path = (String)params.get("path");
			// A null or blank path skips installation.
			if ((path == null) || (path.trim().equalsIgnoreCase(""))) {
				return;
			}
			PackageUtil.installApk(this, path);
		}
	}	
	
	/**
	 * Reads errcode and appkey from a download result map.
	 */
	public void processDownloadApkFile(Map params){
		Integer errorCode = (Integer) params.get("errcode");
		String appKey = (String)params.get("appkey");
		// errcode 1 triggers a redraw. Any other code except 110, or none, marks the item failed
		// (status 3).
		if (errorCode != null && errorCode.intValue() == 1) {
			
			Message msg=new Message();
			msg.what = 0;
			uiHandler.sendMessage(msg);
			
		} else if (errorCode == null || errorCode.intValue() != 110) {
			// Status 3 is set only when appkey matches an entry in DataCenter's list; no redraw is
			// sent here, so it shows on the next refresh tick.
			DownloadInfo downloadInfo = DataCenter.getInstance().listDownload.getDownloadInfo(appKey);
			
			if(downloadInfo!=null){
				downloadInfo.nStatus=3;
			}

		}
	}
	
	/**
	 * If File.delete throws, the file is scheduled with deleteOnExit instead.
	 */
	private void FroceDelete(File file) {  
        try {
        	file.delete();
        }
        catch(Exception e){
        	file.deleteOnExit();
        }
        finally {
            file.exists();
        }
	}
}
