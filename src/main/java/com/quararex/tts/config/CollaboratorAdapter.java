/*
 * Feeds a GridView with one cell per entry of TtsGlobals.coopArray, showing each app's name, size,
 * icon and install flag. Icons come from ImageLoader and install state from VersionCache. When
 * either answers later, CollaboratorIconCallback and CollaboratorStatusListener find the cell
 * again through the tags set here and update it in place. The icon is tagged with icon_url and the
 * flag with the package name. Cells are reused through CollaboratorViewHolder.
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
import com.quararex.tts.utility.VersionCache;

import org.json.JSONException;
import org.json.JSONObject;

public final class CollaboratorAdapter extends BaseAdapter{
	/**
	 * Read by the callbacks to find views by tag after data arrives.
	 */
	GridView gridView;
	private final Context context;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	/**
	 * A negative version from this is shown as not installed.
	 */
	private VersionCache installChecker;

	public CollaboratorAdapter(Context context, GridView gridView) {
		super();
		this.context = context;
		this.gridView = gridView;
		imageLoader = new ImageLoader();
		installChecker = new VersionCache(this.context);
		inflater = (LayoutInflater) this.context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public final int getCount() {
		// Reads the shared array on every call, so changes to it show once the grid refreshes.
		return TtsGlobals.coopArray.length();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public final Object getItem(int position) {
		// Returns null for every position; entries are identified only by their position.
		return null;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public final long getItemId(int position) {
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		JSONObject jsonObject;
		CollaboratorViewHolder holder;
		try {
			jsonObject = TtsGlobals.coopArray.getJSONObject(position);
			// Inflates only when no view is recycled; a recycled view brings back its holder
			// through its tag.
			if (convertView == null) {
				holder = new CollaboratorViewHolder();
				// With a null parent, the item root's layout params are not resolved against the
				// grid.
				view = inflater.inflate(R.layout.ttslab_collaborators_item, null);
				holder.icon =  (ImageView) view.findViewById(R.id.ivIcon);
				holder.name = (TextView)view.findViewById(R.id.ivAppName);
				holder.size = (TextView)view.findViewById(R.id.ivAppSize);
				holder.flag = (ImageView) view.findViewById(R.id.ivFlagIcon);
				view.setTag(holder);
			} else {
				holder = (CollaboratorViewHolder) convertView.getTag();
			}
			try {
				holder.name.setText(jsonObject.getString("app_name"));
				holder.size.setText(jsonObject.getString("size"));
				// The tag is set before loading so a late icon can find this view; once the cell
				// is reused for another url, an icon for the old url finds no view.
				holder.icon.setTag(jsonObject.getString("icon_url"));
				Drawable drawable = imageLoader.loadDrawable(jsonObject.getString("icon_url"), jsonObject.getString("name") + ".png", new CollaboratorIconCallback(this));
				// A placeholder is shown until the icon arrives, which also replaces a recycled
				// cell's old icon.
				if (drawable == null) {
					holder.icon.setImageResource(R.drawable.default_icon);
				} else {
					holder.icon.setImageDrawable(drawable);
				}
				holder.flag.setTag(jsonObject.getString("name"));
				// A negative version shows the download icon and any other value the arrow;
				// CollaboratorStatusListener applies the same test when called.
				if (installChecker.getVersion(jsonObject.getString("name"), new CollaboratorStatusListener(
						this)).intValue() < 0) {
					holder.flag
							.setImageResource(R.drawable.ttslab_download);
				} else {
					holder.flag
							.setImageResource(R.drawable.right_arrow);
				}
			} catch (JSONException e) {
				// A missing key leaves the later fields unbound, so a recycled cell keeps the old
				// entry's values there.
				e.printStackTrace();
			}
		} catch (JSONException e) {
			// If the entry can't be read, nothing is bound and convertView is returned as given,
			// which is null when none was recycled.
			e.printStackTrace();
		}
		return view;
	}
}
