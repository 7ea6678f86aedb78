/*
 * Puts a late-loaded icon into the RecommendAdapter cell whose icon view is tagged with its url;
 * when no view has that tag, the icon is discarded.
 */
package com.quararex.tts.config;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.quararex.tts.utility.ImageListener;

final class RecommendIconCallback implements ImageListener {
	final RecommendAdapter adapter;
	RecommendIconCallback(RecommendAdapter adapter){
		this.adapter = adapter;
	}
	@Override
	public final void onImageLoaded(Drawable drawable, String url) {
		ImageView imageViewByTag = (ImageView) adapter.gridView
		.findViewWithTag(url);
		if (imageViewByTag != null) {
			imageViewByTag.setImageDrawable(drawable);
		}
	}
}
