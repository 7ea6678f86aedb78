/*
 * Keeps a recommend cell's title and icon views for reuse with recycled cells.
 */
package com.quararex.tts.config;

import android.widget.ImageView;
import android.widget.TextView;

final class RecommendViewHolder{
	TextView title;
	ImageView icon;
}
