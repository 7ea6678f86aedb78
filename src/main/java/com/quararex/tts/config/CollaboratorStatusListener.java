/*
 * Updates a cell's install flag when VersionCache reports a version. It finds the flag view tagged
 * with the package name and shows the download icon for a negative version, the arrow otherwise.
 * If no view matches, nothing changes.
 */
package com.quararex.tts.config;

import android.widget.ImageView;

import com.quararex.tts.service.R;
import com.quararex.tts.utility.VersionListener;

final class CollaboratorStatusListener implements VersionListener {

	final CollaboratorAdapter adapter;
	
	CollaboratorStatusListener(CollaboratorAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onVersionReady(String packageName, int version) {
		ImageView statusView = (ImageView)adapter.gridView.findViewWithTag(packageName);
		if(statusView != null){
			if (version < 0) {
				statusView.setImageResource(R.drawable.ttslab_download);
			} else {
				statusView.setImageResource(R.drawable.right_arrow);
			}
		}
	}
}
