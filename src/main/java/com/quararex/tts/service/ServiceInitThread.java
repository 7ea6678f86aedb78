/*
 * Off the calling thread, syncs the activation table for the service context and then installs
 * files, in that order.
 */
package com.quararex.tts.service;

import com.quararex.tts.utility.ActivationManager;

final class ServiceInitThread extends Thread {
   final TtsService service;

   ServiceInitThread(TtsService service) {
      this.service = service;
   }

   @Override
   public final void run() {
      ActivationManager.syncActivateTable(this.service.context);
	  this.service.installFiles();
   }
}
