/*
 * Opens a cooperating app when a grid cell is tapped. The tapped position indexes
 * TtsGlobals.coopArray, and that entry's name decides whether the installed package is launched or
 * its url is opened instead.
 */
package com.quararex.tts.config;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.quararex.tts.utility.PackageHelper;
import com.quararex.tts.utility.TtsGlobals;

import org.json.JSONException;
import org.json.JSONObject;

final class CoopItemClickListener implements OnItemClickListener {
	final TtsLab lab;

	CoopItemClickListener(TtsLab lab) {
		this.lab = lab;
	}

	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		try {
			lab.stats.record("ClickCoop", "index=" + position, 2);
			JSONObject element = TtsGlobals.coopArray.getJSONObject(position);
			// A version code above zero counts as installed; anything else falls through to the
			// web link.
			if (new PackageHelper(lab)
					.getVersionCode(element.getString("name")) > 0) {
				Intent startAppIntent = lab.getPackageManager()
						.getLaunchIntentForPackage(element.getString("name"));
				lab.startActivity(startAppIntent);
			} else {
				Uri uri = Uri.parse(element.getString("url"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				lab.startActivity(intent);
			}
		} catch (JSONException e) {
			// An index past the array or a missing key ends up here, and nothing is launched.
			e.printStackTrace();
		}
	}
}
