/*
 * Consumer side of the speech queue, run as a background loop. It waits for installation, for a
 * queued task and for any pause to lift, then takes the head task, announces it by broadcast and
 * preferences, and starts the engine. It then blocks on speakLock until another thread notifies
 * it, and repeats. After each wait it checks the service's exiting flag, so a notify during
 * shutdown ends the loop. TtsBinder.speak and resume supply the queueLock and pauseLock
 * notifications.
 */
package com.quararex.tts.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.AsyncTask;

final class SpeakLoopTask extends AsyncTask {
   final TtsService service;

   SpeakLoopTask(TtsService service) {
      this.service = service;
   }

   private String speakLoop() {
      while(true) {
    	  while(true) {
    		  try {
    			  String startMessage = "start 1...." + this.service.installState;
    			  // Only install state 1 lets the loop go on. Any other value blocks on
    			  // installLock until notified, and the state is not checked again afterwards.
    			  if(this.service.installState != 1) {
    				  synchronized(this.service.installLock) {
    					  this.service.installLock.wait();
    					  if(this.service.exiting) {
    						  return null;
    					  }
    				  }
    			  }

    			  synchronized(this.service.queueLock) {
    				  // Emptiness is checked under queueLock, the same lock speak holds while
    				  // adding and notifying, so a notify cannot slip in between the check and the
    				  // wait.
    				  if(this.service.taskQueue.isEmpty()) {
    					  this.service.queueLock.wait();
    					  if(this.service.exiting) {
    						  return null;
    					  }
    				  }
    			  }
    			  
    			  // While paused, only tasks allowed during a pause go ahead
    			  if(this.service.paused) {
    				  TtsInfo info = null;
    				  if(!this.service.taskQueue.isEmpty()) {
    					  info = (TtsInfo)this.service.taskQueue.get(0);
    				  } 
					  if(info == null || !info.enabled) {
						  synchronized(this.service.pauseLock) {
							  this.service.pauseLock.wait();
							  if(this.service.exiting) {
								  return null;
							  }
						  }
					  }
				  }

				  String stopMessage = "start 5....mIsStop: " + this.service.stopped;
				  // While stopped is set, nothing is taken from the queue and the loop goes
				  // straight to waiting on speakLock.
				  if(!this.service.stopped) {
					  synchronized(this.service.context) {
						  // The head is removed under the service context lock. currentInfo is
						  // assigned only after speakWithMode returns.
						  TtsInfo info = (TtsInfo)this.service.taskQueue.remove(0);
						  this.service.status = TtsConstants.speakFinishStatus;
						  Intent beginIntent = (new Intent()).setAction(info.task.caller);
						  beginIntent.putExtra("type", TtsConstants.speakBeginStatus);
						  beginIntent.putExtra("caller", info.task.caller);
						  beginIntent.putExtra("message", info.task.text);
						  beginIntent.putExtra("id", info.task.id);
						  beginIntent.putExtra("extra", info.task.extra);
						  this.service.sendBroadcast(beginIntent);
						  SharedPreferences.Editor edit = this.service.prefs.edit();
						  edit.putBoolean("IsSpeak", true);
						  edit.putString("caller", info.task.caller);
						  edit.commit();
						  this.service.stopped = false;
   				  		
						  // With set-off mode on (SystemEventReceiver defaults it to true), the
						  // service is registered as the accelerometer listener before speech
						  // starts.
						  if(this.service.setOffEnabled) {
							  this.service.sensorManager.registerListener(this.service, this.service.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
						  } 
						  String channelMessage = "RingChannel: " + info.task.ringChannel;
						  String contentMessage = "Reading content: " + info.task.text;
						  this.service.ttsEngine.speakWithMode(this.service, info.task.text, info.task.ringChannel);
						  this.service.currentInfo = info;
					  }
				  } 

				  // Wait until the current utterance ends
				  synchronized(this.service.speakLock) {
					  // Blocks until another thread notifies speakLock. Clearing stopped
					  // afterwards lets the next task be taken.
					  this.service.speakLock.wait();
					  if(this.service.exiting) {
						  return null;
					  }
				  }
				  this.service.stopped = false;
			  }
			  catch(Exception e) {
				  // Any exception is swallowed and the loop starts again from the install check.
				  String errorMessage = "Exception: speak 6 " + e.toString();
			  }
    	  }
    }
  }

  /**
   * Runs the loop on the AsyncTask worker thread; speakLoop only ever returns null.
   */
  @Override
  protected final Object doInBackground(final Object... params) {
    return this.speakLoop();
  }
}
