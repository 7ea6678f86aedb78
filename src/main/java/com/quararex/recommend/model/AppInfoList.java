/*
 * Keeps AppInfo entries in an ArrayList keyed by appId, matched after trimming the stored id and
 * ignoring case. addAppInfo inserts unseen ids at the front, so the newest addition sits at index
 * 0, and merges a known id into the existing object through updateAppInfo instead of adding a
 * second entry. Lookups and deletes are linear scans that skip null slots.
 */
package com.quararex.recommend.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用列表信息管理类
 */
public class AppInfoList
{
	private List listAppInfo = null;

	/**
	 * 构造函数
	 */
	public AppInfoList()
	{
		listAppInfo = new ArrayList();
	}
	
	/**
	 * 清除所有的元素
	 */
	public void clear()
	{
		listAppInfo.clear();
	}
	
	/**
	 * 增加应用信息
	 */
	public void addAppInfo(AppInfo appView)
	{
		if(appView == null)
			return;
		
		if(getAppInfo(appView.appId) == null)
		{
			listAppInfo.add(0, appView);
		}
		else
		{
			updateAppInfo(appView);
		}
	}
	
	/**
	 * 删除指定appId的App信息
	 */
	public void deleteAppInfoById(String appId)
	{
		AppInfo appInfo = null;
		for(int i=0; i<listAppInfo.size(); i++)
		{
			appInfo = (AppInfo)listAppInfo.get(i);
			if(appInfo == null)
				continue;
			
			// Only the stored id is trimmed, not the argument, so an argument with surrounding
			// spaces matches nothing.
			if(appInfo.appId.trim().equalsIgnoreCase(appId))
			{
				listAppInfo.remove(i);
			}
		}
	}
	
	/**
	 * 删除指定的包名的App信息
	 */
	public void deleteAppInfoByPkgName(String pkgName)
	{
		AppInfo appInfo = null;
		for(int i=0; i<listAppInfo.size(); i++)
		{
			appInfo = (AppInfo)listAppInfo.get(i);
			if(appInfo == null)
				continue;
			
			if(appInfo.pkgName.trim().equalsIgnoreCase(pkgName))
			{
				// Decrementing i after removal makes the next pass re-check the slot that the
				// following element shifted into, so adjacent entries with the same package are
				// all removed.
				listAppInfo.remove(i--);
			}
		}
	}
	
	/**
	 * 更新应用信息
	 */
	public void updateAppInfo(AppInfo appViewInfo)
	{
	    // Relies on an entry with this appId already being present, as addAppInfo checks before
	    // calling; values are copied onto that existing object, so anyone holding it sees the new
	    // data.
	    AppInfo appView = getAppInfo(appViewInfo.appId);

	    appView.appId = appViewInfo.appId;

	    appView.author = appViewInfo.author;
	    appView.createTime = appViewInfo.createTime;
	    appView.desc = appViewInfo.desc;
	    appView.downloadNum = appViewInfo.downloadNum;
	    appView.downloadUrl = appViewInfo.downloadUrl;
	    appView.iconUrl = appViewInfo.iconUrl;
	    appView.iconBitmap = appViewInfo.iconBitmap;
	    appView.installStatus = appViewInfo.installStatus;
	    appView.language = appViewInfo.language;
	    appView.name = appViewInfo.name;
	    appView.pkgName = appViewInfo.pkgName;
	    appView.pkgSize = appViewInfo.pkgSize;
	    appView.pkgVersionCode = appViewInfo.pkgVersionCode;
	    appView.pkgVersionName = appViewInfo.pkgVersionName;
	    appView.screenShotUrl = appViewInfo.screenShotUrl;
	    appView.sortNo = appViewInfo.sortNo;
	}
	
	/**
	 * 获取指定appId的App信息
	 */
	public AppInfo getAppInfo(String appId)
	{
		AppInfo appInfo = null;
		for(int i=0; i<listAppInfo.size(); i++)
		{
			appInfo = (AppInfo)listAppInfo.get(i);
			if(appInfo == null)
				continue;
			
			if(appInfo.appId.trim().equalsIgnoreCase(appId))
			{
				return appInfo;
			}
		}
		
		return null;
	}
	
	/**
	 * 获取指定下标的App信息
	 */
	public AppInfo getAt(int pos)
	{
		return (AppInfo)listAppInfo.get(pos);
	}
	
	/**
	 * 获取保存所有App的列表
	 */
	public ArrayList getListArrayData()
	{
		// Returns the backing list itself, so changes made through it alter this container.
		return (ArrayList)listAppInfo;
	}
	
	/**
	 * 返回列表元素个数
	 */
	public int getSize()
	{
		return listAppInfo.size();
	}
	
}
