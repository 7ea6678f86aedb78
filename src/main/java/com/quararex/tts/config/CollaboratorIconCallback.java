/*
 * Puts a late-loaded icon into the grid cell whose icon view is tagged with that url. If no view
 * carries the tag, the icon is dropped.
 */
package com.quararex.tts.config;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.quararex.tts.utility.ImageListener;

final class CollaboratorIconCallback implements ImageListener {
	final CollaboratorAdapter adapter;

	CollaboratorIconCallback(CollaboratorAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onImageLoaded(Drawable drawable, String url) {
		ImageView imageViewByTag = (ImageView)adapter.gridView.findViewWithTag(url);
		if(imageViewByTag != null){
			imageViewByTag.setImageDrawable(drawable);
		}
	}

	
}
