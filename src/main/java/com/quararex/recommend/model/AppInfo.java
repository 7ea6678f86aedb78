/*
 * Holds one recommended app's catalogue details plus its local install state, which
 * setInstallStatus fills in by asking AppManager to compare the package name and version code with
 * the device. Instances can be shallow-copied with clone and ordered with compareTo, which groups
 * by install status first and then by sortNo.
 */
package com.quararex.recommend.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.quararex.recommend.AppManager;

/**
 * 应用信息类, 包含详细信息
 */
public final class AppInfo implements Cloneable, Comparable<AppInfo>
{
    public static final int INSTALL_STATUS_UNUPDATE = 0;
    public static final int INSTALL_STATUS_UNINSTALL = 1;
    public static final int INSTALL_STATUS_INSTALLED = 2;
    
    public String appId;         //应用唯一id                                             
    public String pkgName;       //包名                      
    public String pkgVersionName; //版本                   
    public String name;          //应用名称   
    public String pkgSize;       //大小               
    public String desc;          //详细描述
    public String createTime;    //上传时间
    public String downloadUrl;   //下载地址     
    public String iconUrl;       //缩略图                
    public Bitmap iconBitmap;    //缩略图         
    public String screenShotUrl; //预览图   
    public String language;      //语言                 
    public String author;        //作者   
    public int sortNo;                 //排序号
    public int downloadNum;      //下载次数      
    
    public int pkgVersionCode;   //版本号
    public boolean isNew = false;  //是否最新版本
    /**
     * Starts as uninstalled until setInstallStatus runs; compareTo sorts on this raw int, so the
     * numeric order of the constants is the group order.
     */
    public int installStatus = INSTALL_STATUS_UNINSTALL; //本软件安装状态, 取值见INSTALL_STATUS_*常量
    
    public AppInfo()
    {
    	downloadNum = 0;
    }

	/**
	 * Needs pkgName and pkgVersionCode set first, because AppManager derives the status from both.
	 */
	public final void setInstallStatus(Context context, PackageManager packageManager){
	    installStatus = AppManager.getAppInstallStatus(context, packageManager, pkgName, pkgVersionCode);
	}
	
    /**
     * Creates and returns a copy of this AppInfo.
     */
    public final AppInfo clone() 
    {
        AppInfo clone = null;

        try 
        {
            // Object.clone copies fields shallowly, so the copy shares iconBitmap and the String
            // instances; the catch cannot be reached because the class implements Cloneable.
            clone = (AppInfo) super.clone();
        } 
        catch (CloneNotSupportedException e) 
        {
        }

        return clone;
    }
    
    public final int compareTo(AppInfo obj){
    	// Example: statuses 0 and 2 give -2, so an app awaiting update sorts before an installed
    	// one; with equal statuses, sortNo 3 against 5 gives -2.
    	return installStatus == obj.installStatus ? sortNo - obj.sortNo : installStatus - obj.installStatus;
    }

}
