/*
 * Checks in the background for a newer app version for TtsAbout. It fetches version info through
 * about.stats and saves it both there and in preferences. It then compares the server version with
 * the installed versionCode and reports to about.handler: what 0 when the server is newer, 1 when
 * up to date, and 2 for no info or any failure. about.isChecking stays true for the whole run and
 * is reset in finally.
 */
package com.quararex.tts.config;

import android.content.SharedPreferences;
import android.os.Message;

import com.quararex.tts.service.R;
import com.quararex.tts.util.RecommendInfo;

	final class VersionCheckThread extends Thread {
		final TtsAbout about;
		Message message;
		VersionCheckThread(TtsAbout about){
			this.about = about;
			// Obtained once on the constructing thread and sent once per run, by whichever branch
			// is reached.
			message = about.handler.obtainMessage();
		}
		@Override
		public final void run() {
			try {
				about.isChecking = true;
				RecommendInfo info = about.stats.fetchVersionInfo();
				// The one-second pause falls after the fetch and before any result is saved or
				// reported.
				sleep(1000);
				if (info != null) {
					about.stats.setVersionInfo(info);
					StringBuilder debug_info = (new StringBuilder("serverVersion: "))
							.append(info.version);
					String debug_1 = debug_info.toString();
					debug_info = (new StringBuilder("downloadurl: "))
							.append(info.url);
					debug_1 = debug_info.toString();
					debug_info = (new StringBuilder("description: "))
							.append(info.description);
					debug_1 = debug_info.toString();
					debug_info = (new StringBuilder(
							"permissionVersion: ")).append(info.permissionVersion);
					debug_1 = debug_info.toString();

					SharedPreferences.Editor editor = about.prefs.edit();
					editor.putInt(about.getString(R.string.p_serverVersion),
							info.version);
					editor.putInt(
							about.getString(R.string.p_permssionVersion),
							info.permissionVersion);
					editor.putString(about.getString(R.string.p_url),
							info.url);
					editor.putString(
							about.getString(R.string.p_description), info.description);
					// Stores 0 under p_noUpdateVersion each time fresh info is saved.
					editor.putInt(
							about.getString(R.string.p_noUpdateVersion), 0);
					editor.commit();
					int localVersion = about.aboutInstance.getPackageManager()
							.getPackageInfo(about.getPackageName(), 0).versionCode;
					int serverVersion = info.version;
					// Only strictly greater counts as newer; e.g. server 12 against installed 12
					// sends what 1.
					if (serverVersion > localVersion) {
						message.what = 0;
						about.handler.sendMessage(message);
					} else {
						message.what = 1;
						about.handler.sendMessage(message);
					}
				} else {
					message.what = 2;
					about.handler.sendMessage(message);
				}
			} catch (Exception e) {
				// Any failure, such as a failed package lookup or an interrupted sleep, is
				// reported as what 2, the same as no info.
				message.what = 2;
				about.handler.sendMessage(message);
				e.toString();
			} finally{
				about.isChecking = false;
			}
		}
	}
