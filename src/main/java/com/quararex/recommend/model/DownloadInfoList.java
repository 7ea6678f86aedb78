/*
 * Holds DownloadInfo tasks in an ArrayList, newest first, and finds them by strAppKey or by
 * strFileUrl, both compared ignoring case. Adding a task whose key is already present is silently
 * ignored, so the first task stored for a key stays in place. Lookups and deletes treat a null
 * argument as no match and skip null entries.
 */
package com.quararex.recommend.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载任务列表管理信息类
 */
public class DownloadInfoList
{
    private List listDownloadInfo = null;   //DownloadInfo对象列表

    public DownloadInfoList()
	{
    	listDownloadInfo = new ArrayList();
	}
    
    /**
     * 增加下载任务信息
     */
    public void addDownloadInfo(DownloadInfo downloadTask)
    {
    	if (downloadTask == null)
    	{
    		return;
    	}
        
    	// Unlike AppInfoList, an existing task is not updated with the new fields; callers change
    	// the stored object directly.
    	if (this.getDownloadInfo(downloadTask.strAppKey) == null)
    	{
    		listDownloadInfo.add(0, downloadTask);
    	}
    }
    
    /**
     * 删除下载任务信息
     */
    public void deleteDownloadInfo(String strAppKey)
    {
    	if (strAppKey == null)
    	{
    		return;
    	}
    	
    	DownloadInfo downloadTask = null;
    	for (int i = 0; i < listDownloadInfo.size(); i++)
    	{
    		downloadTask = (DownloadInfo)listDownloadInfo.get(i);
    		if (downloadTask == null)
    		{
    			continue;
    		}
    		
        	// Keys are compared without trimming, so only differences in letter case are
        	// tolerated.
        	if(downloadTask.strAppKey.equalsIgnoreCase(strAppKey))
        	{
        		listDownloadInfo.remove(i);
        	}
    	}
    }
    
    /**
     * 获取下载任务信息
     */
    public DownloadInfo getDownloadInfo(String strAppKey)
    {
    	if (strAppKey == null)
    	{
    		return null;
    	}
    	
    	DownloadInfo downloadTask = null;
    	for (int i = 0; i < listDownloadInfo.size(); i++)
    	{
    		downloadTask = (DownloadInfo)listDownloadInfo.get(i);
    		if (downloadTask == null)
    		{
    			continue;
    		}
    		
    		if(downloadTask.strAppKey.equalsIgnoreCase(strAppKey))
    		{
    			return downloadTask;
    		}
    	}

    	return null;
    }
    
    /**
     * 根据url获取下载任务信息
     */
    public DownloadInfo getDownloadInfoByUrl(String strUrl)
    {
    	if (strUrl == null)
    	{
    		return null;
    	}
    	
    	DownloadInfo downloadTask = null;
    	for (int i = 0; i < listDownloadInfo.size(); i++)
    	{
    		downloadTask = (DownloadInfo)listDownloadInfo.get(i);
    		if (downloadTask == null)
    		{
    			continue;
    		}
    		
    		// Every stored task needs a non-null strFileUrl, since it is the receiver of this
    		// comparison.
    		if(downloadTask.strFileUrl.equalsIgnoreCase(strUrl))
    		{
    			return downloadTask;
    		}
    	}

    	return null;
    }

    /**
     * 获取保存所有DownloadInfo的列表
     */
    public ArrayList getListArrayData()
    {
    	// The backing list is returned directly, not a copy.
    	return (ArrayList)listDownloadInfo;
    }
    
    /**
     * 获取指定下标的DownloadInfo信息
     */
    public DownloadInfo getAt(int pos)
    {
    	return (DownloadInfo)listDownloadInfo.get(pos);
    }
    
    /**
     * 获取列表元素个数
     */
    public int getSize()
    {
    	return listDownloadInfo.size();
    }
}
