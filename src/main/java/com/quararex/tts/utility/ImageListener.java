/*
 * Callback receiving a drawable, possibly null, with its download URL.
 */
package com.quararex.tts.utility;

import android.graphics.drawable.Drawable;

public interface ImageListener {
	
	   public void onImageLoaded(Drawable drawable, String downloadUrl);
	}
