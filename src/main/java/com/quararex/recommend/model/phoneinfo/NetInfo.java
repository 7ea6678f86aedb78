/*
 * Reports the mobile operator name plus a coarse and a detailed network label, refreshed on each
 * getInstance call from the context held by AppManager. initValue reads the operator name and then
 * calls initNetwork, which classifies the active connection; with no context neither runs and
 * earlier values remain.
 */
package com.quararex.recommend.model.phoneinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.quararex.recommend.AppManager;

/**
 * 网络信息
 * 
 **/
public class NetInfo
{
	private static NetInfo networkInfo = new NetInfo();

	private String strMobileName;         //运营商名称
	private String strNetworkType;        //网络类型
	private String strNetworkDetail;      //网络详细信息

	private NetInfo(){}
	
	public static NetInfo getInstance()
	{
		networkInfo.initValue();
		return networkInfo;
	}
	
	private void initValue()
	{
		Context context = (Context)AppManager.getInstance().contextReference.get();
		if (context != null)
		{
			TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			strMobileName = telManager.getNetworkOperatorName();
			initNetwork();
		}
	}
	
	private void initNetwork()
	{
		Context context = (Context)AppManager.getInstance().contextReference.get();
		if (context != null)
		{
			TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// No active network yields empty strings rather than "Unknow", so callers can tell
			// being offline from an unrecognized connection.
			NetworkInfo nf = manager.getActiveNetworkInfo();
			if (nf == null)
			{
				strNetworkType = "";
				strNetworkDetail = "";
			}
			else if (nf.getType() == 1)
			{
			    strNetworkType = "WiFi";
			    strNetworkDetail = "WiFi";
			}
			else if (nf.getType() == 0)
			{
				// For connection type 0 the radio technology from TelephonyManager picks a family
				// and a detail name, e.g. NETWORK_TYPE_EVDO_A gives CDMA2000 and EVDOA, and
				// NETWORK_TYPE_EDGE gives GPRS and EDGE.
				int networkClass = telManager.getNetworkType();
				if (networkClass == TelephonyManager.NETWORK_TYPE_CDMA)
				{
					strNetworkType = "CDMA";
					strNetworkDetail = "CDMA";
				}
				else if (networkClass == TelephonyManager.NETWORK_TYPE_1xRTT)
				{
					strNetworkType = "CDMA2000";
					strNetworkDetail = "1xRTT";
				}
				else if (networkClass == TelephonyManager.NETWORK_TYPE_EDGE)
				{
					strNetworkType = "GPRS";
					strNetworkDetail = "EDGE";
				}
				else if (networkClass == TelephonyManager.NETWORK_TYPE_EVDO_0)
				{
					strNetworkType = "CDMA2000";
					strNetworkDetail = "EVDO0";
				}
				else if (networkClass == TelephonyManager.NETWORK_TYPE_EVDO_A)
				{
					strNetworkType = "CDMA2000";
					strNetworkDetail = "EVDOA";
				}
				else if (networkClass == TelephonyManager.NETWORK_TYPE_GPRS)
				{
					strNetworkType = "GPRS";
					strNetworkDetail = "GPRS";
				}
				else if (networkClass == TelephonyManager.NETWORK_TYPE_UMTS)
				{
					strNetworkType = "WCDMA";
					strNetworkDetail = "UMTS";
				}
				else
				{
					// Any radio technology not listed above falls back to Unknow in both fields.
					strNetworkType = "Unknow";
					strNetworkDetail = "Unknow";
				}
			}
			else
			{
				// Connection types other than 1 and 0 are also labelled Unknow.
				strNetworkType = "Unknow";
				strNetworkDetail = "Unknow";
			}
		}
	}
	
    /**
     * 获取运营商名称
     */
	public String getOperatorName()
	{
		return strMobileName;
	}
	
    /**
     * 获取网络类型
     */
	public String getNetworkType()
	{
		return strNetworkType;
	}

    /**
     * 获取网络详细信息
     */	
	public String getNetworkName()
	{
		// Returns the detail label, such as UMTS, while getNetworkType returns its family, WCDMA
		// in that case.
		return strNetworkDetail;
	}
}
