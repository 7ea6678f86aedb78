/*
 * Binder-side implementation of the speech service's remote API. Each call except pause, resume
 * and getCurrentTask maps the calling UID to a package name and checks it with ActivationManager.
 * Level integerOne guards queueing and playback control; integerZero guards voice settings,
 * setText and stopAll. Most calls return -1 when the check fails. speak inserts a TtsInfo into the
 * service's taskQueue under queueLock and notifies SpeakLoopTask. stop, removeCaller and stopAll
 * remove entries and broadcast a stopped status to each task's caller action. Most calls serialize
 * on the binder itself, while pause and resume use pauseLock.
 */
package com.quararex.tts.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.quararex.tts.util.RecommendClient;
import com.quararex.tts.util.RecommendInfo;
import com.quararex.tts.utility.ActivationManager;
import com.quararex.tts.utility.PlayPeriodScheduler;
import com.quararex.tts.utility.TtsGlobals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

final class TtsBinder
  extends TtsServiceStub {
  final TtsService service;

  TtsBinder(final TtsService service) {
    this.service = service;
  }

  /**
   * Marks speaking finished in preferences and records the status. It stops the engine only if a
   * task is current and not already stopped. Setting stopped first keeps a repeated call from
   * stopping twice. Callers already hold this lock, so the synchronized block just re-enters it.
   * Always returns 0.
   */
  private int stopSpeaking(final String status) {
    final SharedPreferences.Editor edit = this.service.prefs.edit();
    edit.putBoolean("IsSpeak", false);
    edit.commit();
    synchronized (this) {
      this.service.status = status;
      new StringBuilder("mIsStop = ").append(this.service.stopped).toString();
      if (this.service.ttsEngine != null && this.service.currentInfo != null && !this.service.stopped) {
        this.service.stopped = true;
        this.service.ttsEngine.stop();
        new StringBuilder("stop: ").append(this.service.status).toString();
      }
    }
    return 0;
  }

  /**
   * Returns 0 if the caller is already activated. Otherwise it fetches permission info: null gives
   * -1, and a permissionVersion not above the stored one gives -2. A newer table is saved and the
   * caller rechecked, giving 0 if now activated and -2 if not. Example: with stored version 5, a
   * server version of 6 is saved and rechecked, while 5 returns -2. With nothing stored the
   * default is -1, so any version of 0 or more is saved. Every path returns, so the loop never
   * repeats.
   */
  @Override
  public final int activate() {
    while (true) {
      synchronized (this) {
        final String nameForUid = service.context.getPackageManager().getNameForUid(getCallingUid());
        if (!ActivationManager.isPackageActivated(nameForUid, TtsGlobals.integerOne)) {
          final RecommendInfo info = RecommendClient.getPermissionInfo();
          if (info == null) {
            return -1;
          }
          // Only a newer permission table from the server can activate the caller
          if (info.permissionVersion > this.service.prefs.getInt("permissionVersion", -1)) {
            ActivationManager.saveActivateTable(this.service.context, info);
            if (ActivationManager.isPackageActivated(nameForUid, TtsGlobals.integerOne)) {
              return 0;
            }
            return -2;
          }
          return -2;
        }
      }
      return 0;
    }
  }

  /**
   * Passes the speed scale to the engine only for callers activated at level zero; returns 0, or
   * -1 otherwise.
   */
  @Override
  public final int setSpeed(final float speed) {
    boolean b = false;
    synchronized (this) {
      int n2 = 0;
      if (!ActivationManager.isPackageActivated(this.service.context.getPackageManager().getNameForUid(this.getCallingUid()), TtsGlobals.integerZero)) {
        n2 = -1;
      }
      else {
        b = true;
      }
      if (b) {
        this.service.ttsEngine.setSpeedScale(speed);
      }
      return n2;
    }
  }

  /**
   * Same pattern as setSpeed, but sets the engine's pitch mode.
   */
  @Override
  public final int setPitch(final int mode) {
    boolean b = true;
    synchronized (this) {
      int n2 = 0;
      if (!ActivationManager.isPackageActivated(this.service.context.getPackageManager().getNameForUid(this.getCallingUid()), TtsGlobals.integerZero)) {
        n2 = -1;
        b = false;
      }
      if (b) {
        this.service.ttsEngine.setPitchMode(mode);
      }
      return n2;
    }
  }

  /**
   * Returns 0, or -1 without touching anything for an unactivated caller.
   */
  @Override
  public final int setTimbre(final int first, final int second) {
    boolean b;
    int n = 0;
    synchronized (this) {
      if (!ActivationManager.isPackageActivated(this.service.context.getPackageManager().getNameForUid(getCallingUid()), TtsGlobals.integerZero)) {
        n = -1;
        b = false;
      } else {
        b = true;
      }
      if (b) {
        // Reconfigures the service's single voiceChanger with the constant 16000 and both
        // arguments, then hands it to the engine.
        this.service.voiceChanger.SetVoiceChanger(16000, first, second);
        this.service.ttsEngine.setVoiceChanger(this.service.voiceChanger);
        return n;
      }
    }
    return n;
  }

  /**
   * Returns 0 when queued, -1 if the caller is not activated, and -2 outside the play period
   * unless the task's caller is TtsService. It returns -3 when installState is 2, and -4 when the
   * TTS directory is missing, which also posts a notification. The checks run in that order, so
   * the first failure decides the code.
   */
  @Override
  public final int speak(final TtsTask task) {
    final String text = task.text;
    int result;
    synchronized (this) {
      final TtsInfo ttsInfo = new TtsInfo();
      ttsInfo.task = task;
      ttsInfo.enabled = false;
      final PackageManager packageManager = this.service.context.getPackageManager();
      final String nameForUid = packageManager.getNameForUid(this.getCallingUid());
      String appName;
      try {
        // If the package cannot be resolved, appName stays null and the request is still
        // processed.
        appName = packageManager.getApplicationInfo(nameForUid, 0).loadLabel(packageManager).toString();
      } catch (PackageManager.NameNotFoundException ex) {
        ex.printStackTrace();
        appName = null;
      }
      ttsInfo.appName = appName;
      boolean accepted;
      // These branches set enabled, the flag SpeakLoopTask reads to let a head task through while
      // paused. The assistant package calling as "phone" and tasks whose extra holds the
      // allow-during-ringing key get true.
      if (!ActivationManager.isPackageActivated(nameForUid, TtsGlobals.integerOne)) {
        result = -1;
        accepted = false;
      } else if (nameForUid.equals("com.quararex.speech.assitant") && ttsInfo.task.caller.equals("phone")) {
        ttsInfo.enabled = true;
        result = 0;
        accepted = true;
      } else if (TtsService.containsExtra(ttsInfo.task.extra, TtsConstants.allowSpeakDuringRingingKey)) {
        ttsInfo.enabled = true;
        result = 0;
        accepted = true;
      } else if (nameForUid.equals("com.quararex.tts.service")) {
        ttsInfo.enabled = false;
        result = 0;
        accepted = true;
      } else {
        // Other callers may not interrupt or jump the queue
        ttsInfo.task.interrupt = false;
        ttsInfo.task.replacePending = false;
        ttsInfo.task.queueMode = 0;
        result = 0;
        accepted = true;
      }
      // The play-period check covers every accepted request except tasks whose caller is
      // TtsService.
      if (accepted && !PlayPeriodScheduler.isWithinPlayPeriod(this.service) && !ttsInfo.task.caller.equals("TtsService")) {
        result = -2;
        accepted = false;
      }
      if (accepted && this.service.installState == 2) {
        result = -3;
        accepted = false;
      }
      if (accepted && !this.service.ttsDirectory.exists()) {
        result = -4;
        TtsGlobals.showNotification(this.service.context, this.service.getString(R.string.sdcard_notavailable),
            String.valueOf(this.service.getString(R.string.app_name)) + ": ",
            "speak:" + this.service.getString(R.string.sdcard_notavailable), this.service.configIntent, TtsGlobals.state);
        accepted = false;
      }
      if (accepted) {
        this.service.updateChecker.logEvent("speak", nameForUid, 1);
        this.service.speakingTimes = this.service.speakingTimes + 1;
        // For an interrupting task that is allowed during a pause, resume then pause notifies a
        // loop waiting on pauseLock and leaves paused set afterwards.
        if (ttsInfo.task.interrupt) {
          if (ttsInfo.enabled) {
            this.resume();
            this.pause();
          }
          if (ttsInfo.task.replacePending) {
            // Replace the previously queued task with the new one
            synchronized (this.service.queueLock) {
              // pendingInfo holds the task speak queued last, so dropping it leaves only the
              // newest replacement waiting. setText then stops the current utterance while
              // queueLock is still held.
              if (this.service.pendingInfo != null) {
                this.service.taskQueue.remove(this.service.pendingInfo);
              }
              this.service.taskQueue.add(0, ttsInfo);
              this.service.pendingInfo = ttsInfo;
              this.setText(TtsConstants.stoppedByPhoneStatus);
              this.service.queueLock.notify();
            }
          }
          else {
            // Put the interrupted task back in front of the queue, behind the new one
            synchronized (this.service.queueLock) {
              // Example: queue [B], A playing, new task N. Adding A and then N at index 0 gives
              // [N, A, B], so A is spoken again in full after N.
              if (this.service.currentInfo != null) {
                this.service.taskQueue.add(0, this.service.currentInfo);
              }
              this.service.taskQueue.add(0, ttsInfo);
              this.service.pendingInfo = ttsInfo;
              this.setText(TtsConstants.stoppedByPhoneStatus);
              this.service.queueLock.notify();
            }
          }
        }
        else {
          synchronized (this.service.queueLock) {
            // queueMode 1 puts the task at the head and any other mode at the tail. Callers in the
            // last branch above were forced to mode 0, so they always go to the tail.
            if (ttsInfo.task.queueMode == 1) {
              this.service.taskQueue.add(0, ttsInfo);
            }
            else {
              this.service.taskQueue.add(ttsInfo);
            }
            this.service.pendingInfo = ttsInfo;
            this.service.queueLock.notify();
          }
        }
        final SharedPreferences.Editor edit = this.service.prefs.edit();
        edit.putInt("SpeakingTimes", this.service.speakingTimes);
        // After enough uses, suggest sharing the app once
        if (this.service.speakingTimes >= 10 && !this.service.shared) {
          final Context context = this.service.context;
          final String imagePath = new StringBuilder(String.valueOf(TtsGlobals.ttsDir)).append("/share.jpg").toString();
          final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          final String shareText = new StringBuilder(String.valueOf(context.getString(R.string.share_text))).append(" ")
              .append(format.format(new Date())).toString();
          final Intent intent = new Intent("android.intent.action.SEND");
          intent.setType("image/*");
          intent.putExtra("android.intent.extra.SUBJECT", "share");
          intent.putExtra("android.intent.extra.TEXT", shareText);
          intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(imagePath)));
          intent.putExtra("mms_body", shareText);
          intent.putExtra("sms_body", shareText);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          final PendingIntent activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
          TtsGlobals.showNotification(context, context.getString(R.string.share_guide),
              new StringBuilder(String.valueOf(context.getString(R.string.app_name))).append(": ").toString(),
              context.getString(R.string.share_guide), activity, TtsGlobals.state);
          // shared stays true until ShareReminderTask clears it, so the notification is not
          // repeated before then.
          edit.putBoolean("shared", true);
          this.service.shared = true;
        }
        // The incremented SpeakingTimes is saved whether or not the share notice was shown.
        edit.commit();
      }
    }
    return result;
  }
  
  /**
   * With no current task, removes the first queued task whose caller matches and broadcasts a
   * manual-stop status for it. With a current task, it stops that task only if the caller matches
   * and leaves the queue untouched. Returns 0, or -1 if not activated.
   */
  @Override
  public final int stop(final String caller) {
    boolean b = true;
    new StringBuilder("stopCaller start with caller ").append(caller).toString();
    synchronized (this) {
      int n = 0;
      final String nameForUid = this.service.context.getPackageManager().getNameForUid(this.getCallingUid());
      if (!ActivationManager.isPackageActivated(nameForUid, TtsGlobals.integerOne)) {
        n = -1;
        b = false;
      }
      if (b) {
        if (this.service.currentInfo == null) {
          for (int i = 0; i < this.service.taskQueue.size(); ++i) {
            final TtsInfo info = (TtsInfo) this.service.taskQueue.get(i);
            if (info.task.caller.equals(caller)) {
              // Returning right after the first match means at most one queued task is removed per
              // call.
              this.service.taskQueue.remove(i);
              final Intent intent = new Intent().setAction(info.task.caller);
              intent.putExtra("type", TtsConstants.stoppedManuallyStatus);
              intent.putExtra("caller", info.task.caller);
              intent.putExtra("id", info.task.id);
              intent.putExtra("extra", info.task.extra);
              this.service.sendBroadcast(intent);
              return n;
            }
          }
        }
        else if (this.service.currentInfo.task.caller.equals(caller)) {
          this.stopSpeaking(TtsConstants.stoppedManuallyStatus);
          return n;
        }
      }
      return n;
    }
  }
  
  /**
   * Works on the stopped flag, not paused. When stopped, it clears the flag and speaks the given
   * text afresh; otherwise it sets stopped and stops the engine. Returns -1 for an unactivated
   * caller, outside the play period, or when the engine throws.
   */
  @Override
  public final int togglePause(final String text, final boolean ringChannel) {
    synchronized (this) {
      boolean b;
      int n = 0;
      if (!ActivationManager.isPackageActivated(this.service.context.getPackageManager().getNameForUid(this.getCallingUid()), TtsGlobals.integerOne)) {
        b = false;
        n = -1;
      }
      else {
        b = true;
      }
      if (b) {
        if (!PlayPeriodScheduler.isWithinPlayPeriod(this.service)) {
          return -1;
        }
        try {
          // Example: after a toggle has stopped the engine, the next call with text T restarts
          // speech with T rather than the interrupted task's text.
          if (this.service.stopped) {
            this.service.stopped = false;
            this.service.ttsEngine.speakWithMode(this.service, text, ringChannel);
            return n;
          }
          this.service.stopped = true;
          this.service.ttsEngine.stop();
          return n;
        }
        catch (Exception ex) {
          return -1;
        }
      }
      return n;
    }
  }
  
  /**
   * Stops the current utterance through setText, then empties the whole queue and broadcasts a
   * manual-stop status to each task's caller.
   */
  @Override
  public final int stopAll() {
    int n = 0;
    boolean b = true;
    synchronized (this) {
      if (!ActivationManager.isPackageActivated(this.service.context.getPackageManager().getNameForUid(this.getCallingUid()), TtsGlobals.integerZero)) {
        n = -1;
        b = false;
      }
      if (b) {
        this.setText(TtsConstants.stoppedManuallyStatus);
        // Walking from the last index down keeps the remaining indices valid while items are
        // removed.
        for (int i = this.service.taskQueue.size() - 1; i >= 0; i--) {
          final TtsInfo info = (TtsInfo) this.service.taskQueue.remove(i);
          final Intent intent = new Intent().setAction(info.task.caller);
          intent.putExtra("type", TtsConstants.stoppedManuallyStatus);
          intent.putExtra("caller", info.task.caller);
          intent.putExtra("id", info.task.id);
          intent.putExtra("extra", info.task.extra);
          this.service.sendBroadcast(intent);
        }
      }
    }
    return n;
  }

  /**
   * Same pattern as setSpeed, applied to the engine's initial echo volume.
   */
  @Override
  public final int setEchoVolume(final float volume) {
    boolean b = false;
    synchronized (this) {
      int n2 = 0;
      if (!ActivationManager.isPackageActivated(this.service.context.getPackageManager().getNameForUid(this.getCallingUid()), TtsGlobals.integerZero)) {
        n2 = -1;
      }
      else {
        b = true;
      }
      if (b) {
        this.service.ttsEngine.setEchoInitVolume(volume);
      }
      return n2;
    }
  }

  /**
   * Stops the current task if it belongs to caller, then removes every queued task from that
   * caller, broadcasting a manual-stop status for each. Returns 0, or -1 if not activated.
   */
  @Override
  public final int removeCaller(final String caller) {
    boolean b = false;
    synchronized (this) {
      int n = 0;
      if (!ActivationManager.isPackageActivated(this.service.context.getPackageManager().getNameForUid(this.getCallingUid()), TtsGlobals.integerOne)) {
        n = -1;
      }
      else {
        b = true;
      }
      if (b) {
        if (this.service.currentInfo != null && this.service.currentInfo.task.caller.equals(caller)) {
          this.stopSpeaking(TtsConstants.stoppedManuallyStatus);
        }
        // Walking backwards avoids skipping entries. Example: with [X(a), Y(b), Z(a)] and caller
        // a, i=2 removes Z, i=1 keeps Y, and i=0 removes X, leaving [Y].
        for (int i = this.service.taskQueue.size() - 1; i >= 0; i--) {
          final TtsInfo ttsInfo = (TtsInfo) this.service.taskQueue.get(i);
          if (ttsInfo.task.caller.equals(caller)) {
            this.service.taskQueue.remove(i);
            final Intent intent = new Intent().setAction(ttsInfo.task.caller);
            intent.putExtra("type", TtsConstants.stoppedManuallyStatus);
            intent.putExtra("caller", ttsInfo.task.caller);
            intent.putExtra("id", ttsInfo.task.id);
            intent.putExtra("extra", ttsInfo.task.extra);
            this.service.sendBroadcast(intent);
          }
        }
      }
      return n;
    }
  }

  /**
   * Only sets paused, with no activation check. SpeakLoopTask sees the flag before taking the next
   * task, so the current utterance is not cut.
   */
  @Override
  public final int pause() {
    synchronized (this.service.pauseLock) {
      this.service.paused = true;
      return 0;
    }
  }

  @Override
  public final int setTone(final float tone) {
    boolean b = false;
    synchronized (this) {
      int n2 = 0;
      if (!ActivationManager.isPackageActivated(this.service.context.getPackageManager().getNameForUid(this.getCallingUid()), TtsGlobals.integerZero)) {
        n2 = -1;
      }
      else {
        b = true;
      }
      if (b) {
        this.service.ttsEngine.setPitchScale(tone);
      }
      return n2;
    }
  }

  /**
   * The status is stored even for callers that are not activated. Only activated callers (level
   * zero) with a current task go on to stop speech with that status.
   */
  @Override
  public final int setText(final String status) {
    boolean b = false;
    synchronized (this) {
      int n = 0;
      this.service.status = status;
      if (!ActivationManager.isPackageActivated(this.service.context.getPackageManager().getNameForUid(this.getCallingUid()), TtsGlobals.integerZero)) {
        n = -1;
      }
      else {
        b = true;
      }
      if (b && this.service.currentInfo != null) {
        this.stopSpeaking(this.service.status);
      }
      return n;
    }
  }

  /**
   * Wakes one loop waiting on pauseLock and clears paused. The notify must run while pauseLock is
   * held, as Object.notify requires.
   */
  @Override
  public final int resume() {
    synchronized (this.service.pauseLock) {
      this.service.pauseLock.notify();
      this.service.paused = false;
      return 0;
    }
  }

  /**
   * Same pattern as setSpeed, applied to the engine's echo decay.
   */
  @Override
  public final int setEchoDecay(final float decay) {
    boolean b = false;
    synchronized (this) {
      int n2 = 0;
      if (!ActivationManager.isPackageActivated(this.service.context.getPackageManager().getNameForUid(this.getCallingUid()), TtsGlobals.integerZero)) {
        n2 = -1;
      }
      else {
        b = true;
      }
      if (b) {
        this.service.ttsEngine.setEchoDecay(decay);
      }
      return n2;
    }
  }

  /**
   * Same pattern as setSpeed, applied to the engine's echo delay.
   */
  @Override
  public final int setEchoDelay(final float delay) {
    boolean b = false;
    synchronized (this) {
      int n2 = 0;
      if (!ActivationManager.isPackageActivated(this.service.context.getPackageManager().getNameForUid(this.getCallingUid()), TtsGlobals.integerZero)) {
        n2 = -1;
      }
      else {
        b = true;
      }
      if (b) {
        this.service.ttsEngine.setEchoDelay(delay);
      }
      return n2;
    }
  }

  /**
   * Reads currentInfo once into a local, so a concurrent change cannot null it between the check
   * and the use. There is no activation check.
   */
  @Override
  public final TtsTask getCurrentTask() {
    final TtsInfo info = this.service.currentInfo;
    return info == null ? null : info.task;
  }
}
