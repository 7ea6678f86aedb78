/*
 * Supplies the detail screen's gallery with one ImageView per screenshot path, loading each image
 * from a fixed host prefix plus the path. Each view is tagged with its full URL so that an image
 * arriving later through the loader callback can find its view inside the gallery.
 */
package com.quararex.recommend.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.quararex.recommend.task.AsyncImageLoader;

class ImageAdapter extends BaseAdapter {

	/**
	 * Item width in density-independent pixels; multiplied by scale and truncated, e.g. 140 × 1.5
	 * gives 210 pixels on a density-1.5 screen.
	 */
	private final int WIDTH = 140;
	
	private Context mContext;
	private String[] mPicturePaths;
	private float scale;

	final AppDetailActivity activity;

	ImageAdapter(AppDetailActivity activity, Context c, String[] picturePaths) {
		this.activity = activity;

		mContext = c;
		mPicturePaths = picturePaths;

		scale = mContext.getResources().getDisplayMetrics().density;// 屏幕密度
	}

	@Override
	public int getCount() {
		return mPicturePaths.length;
	}

	@Override
	public Object getItem(int position) {
		return mPicturePaths[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// convertView is not reused, so every call builds a fresh view and starts its own load.
		ImageView tempImageView = new ImageView(mContext);

		String thumbPath = mPicturePaths[position];
		
		tempImageView.setTag("http://images.example" + thumbPath);
		tempImageView.setTag("http://images.example" + thumbPath);

		if (thumbPath != null && !"".equals(thumbPath)) {

			Bitmap bitmap = AsyncImageLoader.loadImage(mContext, "http://images.example"
					+ thumbPath, new AsyncImageLoader.Callback() {
				@Override
				public void imageLoaded(Bitmap dbitmap, String imageUrl) {
					if (dbitmap != null) {

						// The callback looks the view up by URL tag instead of holding
						// tempImageView, so the image goes to whichever view in the gallery
						// currently carries that tag, and is dropped if none does.
						ImageView ivayout = (ImageView) parent
								.findViewWithTag(imageUrl);
						if (ivayout != null) {
							ivayout.setImageBitmap(dbitmap);
							return;
						}
					}
				}
			});

			if (bitmap != null) {
				tempImageView.setImageBitmap(bitmap);
			} else {
				tempImageView.setImageDrawable(null);
			}
		} else {
			// A null or empty path gets no image but still takes a slot of the computed width.
			tempImageView.setImageDrawable(null);
		}

		tempImageView.setAdjustViewBounds(true);
		tempImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		tempImageView.setLayoutParams(new Gallery.LayoutParams(
				(int) (WIDTH * scale), ViewGroup.LayoutParams.WRAP_CONTENT));

		return tempImageView;
	}
}
