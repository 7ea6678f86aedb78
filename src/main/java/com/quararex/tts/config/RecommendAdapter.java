/*
 * Feeds a GridView with one cell per entry in TtsGlobals.recommendArray, each showing an app name
 * and icon. Icons that ImageLoader delivers later are placed by RecommendIconCallback, which finds
 * the cell through the icon_url tag set here. Cells are reused through RecommendViewHolder.
 */
package com.quararex.tts.config;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.tts.service.R;
import com.quararex.tts.utility.ImageLoader;
import com.quararex.tts.utility.TtsGlobals;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecommendAdapter extends BaseAdapter{
	/**
	 * Read by RecommendIconCallback to find icon views by tag.
	 */
	GridView gridView;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public RecommendAdapter(Context context, GridView gridView) {
		super();
		this.gridView = gridView;
		imageLoader = new ImageLoader();
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final int getCount() {
		return TtsGlobals.recommendArray.length(); 
	}

	@Override
	public final Object getItem(int position) {
		// Every position gives null; entries are identified only by position.
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		JSONObject jsonObject;
		RecommendViewHolder holder;
		try {
			jsonObject = TtsGlobals.recommendArray.getJSONObject(position);
			// Inflates only when nothing is recycled; a recycled cell brings back its holder from
			// its tag.
			if (convertView == null) {
				holder = new RecommendViewHolder();
				view = inflater.inflate(R.layout.ttslab_recommend_item, null);
				holder.icon = (ImageView) view.findViewById(R.id.ivIcon);
				holder.title = (TextView) view.findViewById(R.id.tvTitle);
				view.setTag(holder);
			} else {
				holder = (RecommendViewHolder) convertView.getTag();
			}
			try {
				holder.title.setText(jsonObject.getString("app_name"));
				// Tagging before loading lets a late icon find this cell; once the cell is reused,
				// the tag changes and an old icon is dropped.
				holder.icon.setTag(jsonObject.getString("icon_url"));
				Drawable drawable = imageLoader.loadDrawable(jsonObject.getString("icon_url"), jsonObject.getString("name") + ".png", new RecommendIconCallback(this));
				// A placeholder is shown until the icon arrives, which also hides a recycled
				// cell's previous icon.
				if (drawable == null) {
					holder.icon.setImageResource(R.drawable.default_icon);
				} else {
					holder.icon.setImageDrawable(drawable);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			// On an unreadable position nothing is bound and convertView is returned as given,
			// which is null if none was recycled.
			e.printStackTrace();
		}
		return view;
	}
}
