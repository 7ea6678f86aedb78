package com.quararex.a.d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Text helpers.
 */
public final class TextUtil {
	private TextUtil() {
	}

	/** Whether the text is null or blank. */
	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** Shows the text in a toast, from whatever thread. */
	public static void showToast(final Context context, final String text) {
		// Posting to the main looper lets worker threads call this, since a Toast needs a looper
		// thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
