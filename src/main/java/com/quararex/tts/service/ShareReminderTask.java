/*
 * Clears the shared flag in memory and in preferences so speak may offer the share notification
 * again, then reposts itself on the service handler.
 */
package com.quararex.tts.service;

import android.content.SharedPreferences;

final class ShareReminderTask implements Runnable {
   final TtsService service;

   ShareReminderTask(TtsService service) {
      this.service = service;
   }

   @Override
   public final void run() {
      this.service.shared = false;
      SharedPreferences.Editor edit = this.service.prefs.edit();
      edit.putBoolean("shared", false);
      edit.commit();
      // Run again in 14 days
      this.service.handler.postDelayed(this, 1209600000L);
   }
}
