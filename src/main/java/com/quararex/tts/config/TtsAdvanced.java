/*
 * Lets the user tune the echo effect of the bound TTS service with three seek bars and hear a
 * sample. Each bar runs from 0 to 10. A value is stored in shared preferences and sent to the
 * service only when a drag ends, and only while ttsService is set and installed is true. Speech is
 * issued under the fixed caller name TtsService, which onPause uses to stop it and onDestroy uses
 * to drop the caller before unbinding. The receiver and the connection object are given this
 * activity at field setup and can reach its package-visible fields and the two static helpers.
 */
package com.quararex.tts.config;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.quararex.tts.service.ITtsService;
import com.quararex.tts.service.R;
import com.quararex.tts.service.TtsTask;
import com.quararex.tts.util.RecommendClient;

import java.util.Random;

public class TtsAdvanced extends Activity implements OnClickListener,
		OnSeekBarChangeListener {
	private final String echoDecayKey = "Echo_Decay";
	private final String echoDelayKey = "Echo_Delay";
	private final String echoInitVolumeKey = "Echo_InitVolume";
	private final String installStatusKey = "InstallStatus";
	private final String aliensVoiceKey = "Aliens_Voice";
	private final String ghostVoiceKey = "Ghost_Voice";
	private final String pitchModeKey = "Pitch_Mode";
	private final String ttsServiceTarget = "TtsService";
	private final String ttsServiceName = "TtsService";
	private final String installOkAction = "com.quararex.message.installok";
	private final String isSpeakKey = "IsSpeak";
	private final Long defaultTaskId = -1l;
	/**
	 * Defaults are seek-bar positions: decay 2, delay 1 and volume 5 become 0.2, 0.05 and 0.5 once
	 * the apply methods scale them.
	 */
	private final int defaultDecay = 2;
	private final int defaultDelay = 1;
	private final int defaultVolume = 5;

	private SharedPreferences prefs = null;
	private SeekBar decaySeek = null;
	private SeekBar delaySeek = null;
	private SeekBar volumeSeek = null;
	private LinearLayout tryLayout = null;
	private ImageView tryIcon = null;
	private LinearLayout defaultLayout = null;
	private ImageView defaultIcon = null;
	private int decayValue = 0;
	private int delayValue = 0;
	private int volumeValue = 0;
	private int pitchValue = 0;
	Button tryButton = null;
	private Button defaultButton = null;
	private boolean aliensVoice = false;
	private boolean ghostVoice = false;

	/**
	 * Set when a sample is requested before the voice data is installed.
	 */
	boolean waitingForInstall = false;
	boolean isSpeaking = false;
	boolean installed = false;
	ITtsService ttsService = null;
	private RecommendClient stats = null;

	private String[] voices = null;

	/**
	 * Static helpers that set the install flags on a given instance; installed gates every apply
	 * method and tryVoice.
	 */
	static void markInstalled(TtsAdvanced advanced) {
		advanced.installed = true;
	}

	static void clearWaitingForInstall(TtsAdvanced advanced) {
		advanced.waitingForInstall = false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Ignored, so positions passed through while dragging are neither saved nor sent.
		return;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		// Calls to setProgress from onResume and the default button don't come through here, so
		// restoring values never writes them back.
		int progress = seekBar.getProgress();
		if (seekBar == decaySeek) {
			// Each branch applies the value first and then commits it to preferences, even when
			// the apply method skipped the service because it is unbound or not installed.
			decayValue = progress;
			applyDecay();
			// Save settings.
			Editor editor = prefs.edit();
			editor.putInt(echoDecayKey, decayValue);
			editor.commit();
			stats.record("echo_decay", "", 2);
		} else if (seekBar == delaySeek) {
			delayValue = progress;
			applyDelay();
			// Save settings.
			Editor editor = prefs.edit();
			editor.putInt(echoDelayKey, delayValue);
			editor.commit();
			stats.record("echo_delay", "", 2);
		} else if (seekBar == volumeSeek) {
			volumeValue = progress;
			applyVolume();
			// Save settings.
			Editor editor = prefs.edit();
			editor.putInt(echoInitVolumeKey, volumeValue);
			editor.commit();
			stats.record("echo_volume", "", 2);
		}
	}

	/**
	 * Load the preferences of custom parameters. If they are nonexistent, use
	 * default values.
	 */
	private void loadPrefs() {
		// Missing keys fall back to the defaults, and the install flag falls back to false;
		// without prefs, the fields keep their current values.
		if (prefs != null) {
			decayValue = prefs.getInt(echoDecayKey, defaultDecay);
			delayValue = prefs.getInt(echoDelayKey, defaultDelay);
			volumeValue = prefs.getInt(echoInitVolumeKey, defaultVolume);
			installed = prefs.getBoolean(installStatusKey, false);
			aliensVoice = prefs.getBoolean(aliensVoiceKey, false);
			ghostVoice = prefs.getBoolean(ghostVoiceKey, false);
		}
	}

	/**
	 * Apply the decay parameter to tts service.
	 */
	private void applyDecay() {
		if (ttsService != null && installed == true) {
			try {
				// Divides by 10, so positions 0 to 10 send 0.0 to 1.0; position 2 sends 0.2.
				ttsService.setEchoDecay((float) decayValue / 10);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Apply the delay parameter to tts service.
	 */
	private void applyDelay() {
		if (ttsService != null && installed == true) {
			try {
				// Divides by 20, so the range sent is 0.0 to 0.5; position 1 sends 0.05.
				ttsService.setEchoDelay((float) delayValue / 20);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Apply the volume parameter to tts service.
	 */
	private void applyVolume() {
		if (ttsService != null && installed == true) {
			try {
				ttsService.setEchoVolume((float) volumeValue / 10);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Try the current custom settings.
	 */
	final void tryVoice() {
		if (installed == true) {
			getString(R.string.tryvoicetext);
			TtsTask task = new TtsTask();
			task.echoEnabled = true;
			task.queued = false;
			// queued false and the fixed caller let stop and removeCaller with the same name target this
			// task.
			task.id = defaultTaskId;
			task.caller = ttsServiceTarget;
			// Seeded with the clock, this picks one line of the voices array at random. The array
			// must not be empty, since nextInt needs a positive bound.
			Random r = new Random(System.currentTimeMillis());
			task.text = voices[r.nextInt(voices.length)];
			try {
				// installed can be true from prefs before the service is bound, in which case
				// ttsService is still null here and there is no one to speak yet.
				if (ttsService != null)
					ttsService.speak(task);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			// Before install, a tap only shows a notice and records the request in
			// waitingForInstall.
			Toast.makeText(this, R.string.datainstalling, Toast.LENGTH_SHORT)
					.show();
			waitingForInstall = true;
		}
	}

	/**
	 * Handle Click event on buttons. Including try and default.
	 * 
	 * @param v
	 *            The button view.
	 */
	public void onClick(View v) {
		if (v == tryButton) {
			// The same button starts a sample or, while isSpeaking is true, stops speech for the
			// TtsService caller and resets its label.
			if (isSpeaking == false) {
				tryVoice();
			} else {
				// If the voice is speaking, stop it.
				if (ttsService != null) {
					try {
						ttsService.stop(ttsServiceTarget);
						isSpeaking = false;
						tryButton.setText(getString(R.string.tryvoice));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (v == defaultButton) {
			// Set default values.
			decayValue = defaultDecay;
			delayValue = defaultDelay;
			volumeValue = defaultVolume;
			// Update UI.
			decaySeek.setProgress(decayValue);
			delaySeek.setProgress(delayValue);
			volumeSeek.setProgress(volumeValue);
			// Save settings.
			Editor editor = prefs.edit();
			// All three keys are written in one commit, then sent to the service through the same
			// guarded apply methods.
			editor.putInt(echoDecayKey, decayValue);
			editor.putInt(echoDelayKey, delayValue);
			editor.putInt(echoInitVolumeKey, volumeValue);
			editor.commit();
			// Apply settings.
			applyDecay();
			applyDelay();
			applyVolume();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ttservice_advanced);
		stats = new RecommendClient(this);
		stats.record("SmsWelcome", "", 1);
		prefs = getSharedPreferences("com.quararex.tts.service_preference",
				MODE_PRIVATE);
		// Preferences are loaded before the views exist; onResume copies them onto the bars.
		loadPrefs();
		// Register a broadcast for install result.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(installOkAction);
		// The filter also matches the bare action TtsService, the same string used as the caller
		// name.
		intentFilter.addAction(ttsServiceTarget);
		registerReceiver(receiver, intentFilter);
		// Must be loaded before any tryVoice call, which indexes it.
		voices = getResources().getStringArray(R.array.voices);
		decaySeek = (SeekBar) this.findViewById(R.id.seekbar_customdecay);
		decaySeek.setMax(10);
		decaySeek.setOnSeekBarChangeListener(this);
		delaySeek = (SeekBar) this.findViewById(R.id.seekbar_customdelay);
		delaySeek.setMax(10);
		delaySeek.setOnSeekBarChangeListener(this);
		volumeSeek = (SeekBar) this.findViewById(R.id.seekbar_custominitvolume);
		volumeSeek.setMax(10);
		volumeSeek.setOnSeekBarChangeListener(this);
		tryButton = (Button) this.findViewById(R.id.advanced_try);
		tryButton.setOnClickListener(this);
		defaultButton = (Button) this.findViewById(R.id.advanced_default);
		defaultButton.setOnClickListener(this);
		// Bind service.
		if (ttsService == null) {
			// Bound by action name with auto-create, so the service is started if it is not
			// running; this method never sets ttsService itself.
			Intent intent = new Intent("com.quararex.tts.service.TtsService");
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onDestroy() {
		if (ttsService != null) {
			try {
				// Drops the caller before unbinding, while the binder can still be used.
				ttsService.removeCaller(ttsServiceTarget);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// onCreate always binds, so the binding is released even if it never connected.
		unbindService(connection);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (ttsService != null) {
			try {
				ttsService.stop(ttsServiceTarget);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Reloads the stored values each time the screen returns and moves the bars to them.
		loadPrefs();
		decaySeek.setProgress(decayValue);
		delaySeek.setProgress(delayValue);
		volumeSeek.setProgress(volumeValue);
		super.onResume();
	}

	/**
	 * Both are created at field setup with this activity, before onCreate registers or binds them.
	 */
	ServiceConnection connection = new AdvancedServiceConnection(this);
	private BroadcastReceiver receiver = new AdvancedReceiver(this);
}
