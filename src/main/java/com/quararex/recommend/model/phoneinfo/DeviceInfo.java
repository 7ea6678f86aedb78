/*
 * Exposes device identifiers and build details through one eagerly created instance that refreshes
 * itself on every getInstance call, reading from the context held by AppManager. If that context
 * is gone, previously read values are kept, or stay null if none were ever read.
 */
package com.quararex.recommend.model.phoneinfo;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.quararex.recommend.AppManager;

/**
 * 设备信息
 * 
 **/
public class DeviceInfo
{
	private static DeviceInfo deviceInfo = new DeviceInfo();

	private String strIMEI;
	private String strIMSI;
	private String strBrand;
	private String strModel;
	private String strOSVer;
	private String strSDKVer;
	
	private DeviceInfo(){}
	
	public static DeviceInfo getInstance()
	{
		deviceInfo.initValue();
		return deviceInfo;
	}
	
	/**
	 * Suppresses the warning for the deprecated Build.VERSION.SDK string.
	 */
	@SuppressWarnings("deprecation")
	private void initValue()
	{
		Context context = (Context)AppManager.getInstance().contextReference.get();
		if (context != null)
		{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			strIMEI = tm.getDeviceId();
			strIMSI = tm.getSubscriberId();
			
			strBrand = Build.MANUFACTURER;
			// Spaces become underscores in each build string, so a model "A 1" is reported as
			// "A_1".
			strBrand = strBrand.replace(' ', '_');
			
			strModel = Build.MODEL;
			strModel = strModel.replace(' ', '_');
			
			strOSVer = Build.VERSION.RELEASE;
			strOSVer = strOSVer.replace(' ', '_');
			
			strSDKVer = Build.VERSION.SDK;
			strSDKVer = strSDKVer.replace(' ', '_');
		}
	}
	
    public String getIMEI()
    {
		return strIMEI;
	}

	/**
	 * A value set here lasts only until the next getInstance call reads it again from
	 * TelephonyManager.
	 */
	public void setIMEI(String strIMEI)
	{
		this.strIMEI = strIMEI;
	}

	public String getIMSI()
	{
		return strIMSI;
	}

	public String getBrand()
	{
		return strBrand;
	}

	public String getModel()
	{
		return strModel;
	}

	public String getAndroidOSVer()
	{
		return strOSVer;
	}
	
	public String getSDKVer()
	{
		return strSDKVer;
	}	
}
