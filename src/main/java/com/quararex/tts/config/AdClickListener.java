/*
 * Handles a tap on the ad shown in TtsLab. It logs the tap and reads the ad entry at
 * lab.selectedIndex from TtsGlobals.adArray, the index AdRotationTask advances on each rotation.
 * If that entry's package is installed, the package is launched; otherwise the entry's url is
 * opened in a viewer.
 */
package com.quararex.tts.config;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.quararex.tts.utility.PackageHelper;
import com.quararex.tts.utility.TtsGlobals;

import org.json.JSONException;
import org.json.JSONObject;

final class AdClickListener implements android.view.View.OnClickListener {

	final TtsLab lab;
	AdClickListener(TtsLab lab){
		this.lab = lab;
	}
	public final void onClick(View v) {

		try {
			lab.stats.logEvent("ClickAd", "index="+lab.selectedIndex, 2);
			JSONObject jsonObject = TtsGlobals.adArray.getJSONObject(lab.selectedIndex);
			PackageHelper helper = new PackageHelper(lab);
			// A version code above zero counts as installed; zero or less takes the url branch.
			int versionCode = helper.getVersionCode(jsonObject.getString("name"));
			if (versionCode > 0) {
				// A package with no launch intent gives null, and there is nothing to start.
				Intent launchIntent = lab.getPackageManager()
						.getLaunchIntentForPackage(jsonObject.getString("name"));
				if (launchIntent != null)
					lab.startActivity(launchIntent);
			} else {
				Uri uri = Uri.parse(jsonObject.getString("url"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				lab.startActivity(intent);
			}
		} catch (JSONException e) {
			// A missing "name" or "url" key, or an index past the array's end, ends the tap here
			// with nothing started.
			e.printStackTrace();
		}

	}
}
