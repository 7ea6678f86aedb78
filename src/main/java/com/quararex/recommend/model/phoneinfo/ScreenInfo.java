/*
 * Captures screen dimensions from the Activity held by AppManager, refreshing them on every
 * getInstance call or explicit initValue call, and formats them as "width x height" strings.
 */
package com.quararex.recommend.model.phoneinfo;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.quararex.recommend.AppManager;

/**
 * 终端手机屏幕信息
 * 
 **/
public class ScreenInfo
{
	private static ScreenInfo screenInfo = new ScreenInfo();

	private Integer nHorizontalSize;
	private Integer nVerticalSize;
	private Integer nWidthPixels;
	private Integer nHeightPixels;
	private Integer nColorBits;

	private ScreenInfo(){}
	
	public static ScreenInfo getInstance()
	{
		screenInfo.initValue();
		return screenInfo;
	}
	
	public Integer getColorBits()
	{
		return nColorBits;
	}
	
    public Integer getHorizontalSize()
    {
	    return nHorizontalSize;
    }
    
    public String getMetricsString()
    {
	    // Before any successful initValue the Integer fields are null and concatenation renders
	    // "nullxnull"; otherwise 720 and 1280 give "720x1280".
	    return nWidthPixels + "x" + nHeightPixels;
    }
    
    public String getSizeString()
    {
    	return nHorizontalSize + "x" + nVerticalSize;
    }
    
    public Integer getVerticalSize()
    {
    	return nVerticalSize;
    }
    
    public void initValue()
    {
		if (AppManager.getInstance().contextReference != null)
		{
			Context context = (Context)AppManager.getInstance().contextReference.get();
			if (context != null)
			{
				// The stored context must be an Activity; any other Context makes this cast throw
				// ClassCastException.
				Activity activity = (Activity)context;
				nHorizontalSize = activity.getWindowManager().getDefaultDisplay().getWidth();
				nVerticalSize = activity.getWindowManager().getDefaultDisplay().getHeight();
				
				// The size fields above come from the Display's own getters, while the pixel
				// fields come from a filled DisplayMetrics, so the two pairs are kept separately.
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				nWidthPixels = metrics.widthPixels;
				nHeightPixels = metrics.heightPixels;
			}
		}
    }
}
