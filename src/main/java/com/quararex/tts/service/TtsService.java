/*
 * Runs the speech engine as a bound service. onCreate registers receivers, a call-state listener
 * and a delayed share reminder, then starts an init thread and a speak-loop task. installFiles
 * unpacks the engine data files and builds the TtsPlayer and voice changer once. Clients reach it
 * through the TtsBinder returned by onBind; queued TtsInfo entries sit in taskQueue, and
 * completion is reported to each caller by a broadcast whose action is the caller string. Threads
 * coordinate through four lock objects and shared flags such as exiting, installState and
 * isSpeaking.
 */
package com.quararex.tts.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.quararex.tts.config.TtsConfig;
import com.quararex.tts.util.RecommendClient;
import com.quararex.tts.utility.PackageHelper;
import com.quararex.tts.utility.TtsGlobals;

import java.io.File;
import java.util.Vector;

import snda.in.ttslib.CompletionListener;
import snda.in.ttslib.TtsPlayer;
import snda.in.voicechange.VoiceChangeProvider;

public class TtsService extends Service 
implements SensorEventListener, CompletionListener {
	
	/**
	 * Broadcast actions sent by installFiles at the start, success and failure of installation.
	 */
	private final String installStartAction = "com.quararex.message.startinstall";
	private final String installOkAction = "com.quararex.message.installok";
	private final String installFailAction = "com.quararex.message.installfail";
	/**
	 * Preference key set true after a successful install.
	 */
	private final String installStatusKey = "InstallStatus";
	private final String setOffAction = "com.quararex.tts.setoff";
	private final String voiceKey = "Voice";
	private final String timbreKey = "Timbre";
	private final String toneKey = "Tone";
	private final String speedKey = "Speed";
	private final String echoDecayKey = "Echo_Decay";
	private final String echoDelayKey = "Echo_Delay";
	private final String echoInitVolumeKey = "Echo_InitVolume";
	private final String pitchModeKey = "Pitch_Mode";
	private final String setOffKey = "SetOff";
	
	/**
	 * Slider-style defaults. applyVoiceSettings maps the value 5 to a neutral 1.0 pitch and speed
	 * scale and to zero voice-changer offsets.
	 */
	private final int defaultTimbre = 5;
	private final int defaultEchoDecay = 2;
	private final int defaultEchoDelay = 1;
	private final int defaultEchoVolume = 5;
	
	/**
	 * Service preference file, opened in onCreate; BroadCastReceiver opens the same file by name.
	 */
	SharedPreferences prefs;
	
	static {
		// The native libraries must be loaded before any TtsPlayer or VoiceChangeProvider call;
		// this block runs once, when the class is initialised.
		System.loadLibrary("sndattslib");
		System.loadLibrary("sndattsvoicechange");
	}
	
	TtsPlayer ttsEngine = null;
	VoiceChangeProvider voiceChanger = null;
	TtsService context = null;
	/**
	 * Sent as the type extra by onComplete, then reset to speakFinishStatus after every
	 * completion.
	 */
	String status = TtsConstants.speakFinishStatus;
	
	boolean isBusy = false;
	boolean isSpeaking = false;
	boolean exiting = false;
	boolean setOffEnabled = true;
	boolean paused = false;
	boolean stopped = false;
	
	/**
	 * 0 until the install succeeds (1) or fails (2); reset to 0 in onDestroy. The change to 1 is
	 * made under installLock together with a notify.
	 */
	int installState = 0;
	/**
	 * Keeps the engine from being built a second time when installFiles runs again.
	 */
	private boolean engineReady = false;

	TtsInfo currentInfo = null;
	TtsInfo pendingInfo = null;

	/**
	 * Raw Vector of TtsInfo; stopAudio removes entries from it while holding the service monitor.
	 */
	Vector taskQueue = new Vector();
	/**
	 * Wait/notify objects: onComplete notifies speakLock, installFiles notifies installLock, and
	 * onDestroy notifies all four.
	 */
	Object speakLock = new Object();
	Object queueLock = new Object();
	Object pauseLock = new Object();
	Object installLock = new Object();

	RecommendClient updateChecker = null;
	
	SensorManager sensorManager = null;
	Sensor accelerometer = null;
	
	private TelephonyManager telephonyManager = null;
	private CallStateListener callStateListener = null;	
	PendingIntent configIntent = null;
	private AsyncTask initTask = null;

	File ttsDirectory = null;
	boolean shared = false;
	
	Handler handler = new Handler();
	/**
	 * Posted 14 days (1209600000 ms) after onCreate and removed in onDestroy.
	 */
	private Runnable timeoutTask = null;
	/**
	 * Loaded in onCreate and saved back in onDestroy.
	 */
	int speakingTimes = 0;
	
	/**
	 * Binder stub handed to clients; stopAudio and onSensorChanged also call through it
	 * in-process.
	 */
	final TtsServiceStub remote = new TtsBinder(this);
	
	/**
	 * 判断以逗号分隔的 extras 中是否含有 extra
	 * */
	static boolean containsExtra(String extras, String extra) {
		// Returns false for null inputs. Returns true when extras equals extra or extra appears as
		// a whole comma-separated item. Examples: ("a,b","a") is true; ("ab","a") is false;
		// ("x,a","a") is true; ("x,a,y","a") is true.
		boolean result = false;
		if (extras != null && extra != null) {
			if (!extras.equals(extra)) {
				int indexOf = extras.indexOf(extra);
				String logText = "parseExtra " + indexOf;
				// A match at index 0 still counts if a comma follows it, or if the value occurs
				// later as a whole item. For example, ("ab,a","a") is true through the endsWith
				// check.
				if (indexOf == 0) {
					if (extras.charAt(extra.length()) != ',' && !extras.endsWith("," + extra)
							&& !extras.contains("," + extra + ",")) {
						return result;
					}
				} else if (indexOf > 0 && extra.length() + indexOf == extras.length()) {
					indexOf--;
					if (extras.charAt(indexOf) != ',') {
						return result;
					}
				} else if (!extras.contains("," + extra + ",")) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}
	
	private void applyVoiceSettings() {

		boolean isUsing = prefs.getBoolean(voiceKey, true);
		int timbre = prefs.getInt(timbreKey, defaultTimbre);
		// Tone and speed also default to defaultTimbre, 5.
		int tone = prefs.getInt(toneKey, defaultTimbre);
		int speed = prefs.getInt(speedKey, defaultTimbre);
		int echo_Decay = prefs.getInt(echoDecayKey, defaultEchoDecay);
		int echo_Delay = prefs.getInt(echoDelayKey, defaultEchoDelay);
		int echo_InitVolume = prefs.getInt(echoInitVolumeKey, defaultEchoVolume);
		int pitchMode = prefs.getInt(pitchModeKey, 0);
		// With the voice flag on, both changer offsets are timbre minus 5, which is 0 at the
		// default. With it off they are timbre minus 10 and timbre minus 13, so timbre 5 gives -5
		// and -8.
		if (isUsing) {
			if(voiceChanger != null) {
				voiceChanger.SetVoiceChanger(16000, timbre - defaultTimbre, timbre - defaultTimbre);
			}
		} else {
			if(voiceChanger != null) {
				voiceChanger.SetVoiceChanger(16000, timbre - defaultTimbre - defaultTimbre, 
						timbre - 13);
			}
		}
		if(ttsEngine != null) {
			// Only the voice flag on together with the default timbre bypasses the changer; every
			// other combination routes audio through it.
			if (isUsing && timbre == defaultTimbre) {
				ttsEngine.setVoiceChanger(null);
			} else {
				ttsEngine.setVoiceChanger(voiceChanger);
			}

			// Linear mapping: tone 0 gives 0.5, tone 5 gives 1.0 and tone 10 gives 1.5. Speed uses
			// the same formula.
			ttsEngine.setPitchScale(tone * 1.0f / 10 + 0.5f);

			ttsEngine.setSpeedScale(speed * 1.0f / 10 + 0.5f);
			// With the defaults, echo decay is 0.2, delay 0.05 and initial volume 0.5.
			ttsEngine.setEchoDecay(1.0f * echo_Decay / 10);
			ttsEngine.setEchoDelay(1.0f * echo_Delay / 20);
			ttsEngine.setEchoInitVolume(1.0f * echo_InitVolume / 10);
			ttsEngine.setPitchMode(pitchMode);
		}	
	}

	/**
	 * Synchronized on the service, so it excludes stopAudio and other calls to itself.
	 */
	final synchronized void installFiles() {
		sendBroadcast(new Intent().setAction(installStartAction));
		PackageHelper pkg = new PackageHelper(context);
		// Below 3, including -1 when nothing is stored, memFile is deleted and all four resource
		// files are re-exported.
		int lastVer = prefs.getInt("version", -1);
		try {
			File df = new File(TtsGlobals.appDir);
			if (!df.exists()){
				df.mkdir();
			}

			df = new File(TtsGlobals.ttsDir);
			if (!df.exists()){
				df.mkdir();
			}
			
			if (lastVer < 3) {
				df = new File(TtsGlobals.memFile);
				if (df.exists()) {
					df.delete();
				}
			}

			// Each file is exported when it is missing or when upgrading from a version below 3.
			df = new File(TtsGlobals.frdFile);
			if(!df.exists() || lastVer < 3){
				pkg.exportRawResources("langdata", "raw", TtsGlobals.frdFile);
			}

			df = new File(TtsGlobals.bkdFile);
			if(!df.exists() || lastVer < 3){
				pkg.exportRawResources("voicefont", "raw", TtsGlobals.bkdFile);
			}
			
			df = new File(TtsGlobals.eresFile);
			if(!df.exists() || lastVer < 3){
				pkg.exportRawResources("engresoure", "raw", TtsGlobals.eresFile);
			}
			df = new File(TtsGlobals.shareImagePath);
			if(!df.exists() || lastVer < 3){
				pkg.exportRawResources("tingting", "raw", TtsGlobals.shareImagePath);
			}

			// The engine and voice changer are built once, after the exports, and construct
			// receives those file paths.
			if(!engineReady) {
				
				ttsEngine = new TtsPlayer();
				
				ttsEngine.construct(
						TtsGlobals.frdFile, 
						TtsGlobals.bkdFile, 
						TtsGlobals.eresFile, 
						TtsGlobals.memFile);

				voiceChanger = new VoiceChangeProvider();
				voiceChanger.VoiceChangerInitialize();
				
				prefs.getString("SetVoice", "girl");
				// Runs after both objects exist, so the changer can be attached to the engine.
				applyVoiceSettings();

				engineReady = true;
			}

			Editor editor = prefs.edit();
			editor.putBoolean(installStatusKey, true);
			editor.commit();
			
			Context mContext = context;
			SharedPreferences pre = 
				mContext.getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE);			
			SQLiteDatabase db;
			// The database is opened under TtsGlobals.dbLock so access is serialised with other
			// holders of that lock.
			synchronized (TtsGlobals.dbLock) {
			    db = mContext.openOrCreateDatabase("TingtingTimeController.db", Context.MODE_PRIVATE, null);
				try {
					// One-time copy of PlayPeriod rows from the attached Tingting.db. Errors are
					// swallowed so the install continues, and is_transferred is set after the
					// block either way.
					if(!pre.getBoolean("is_transferred", false)){
						db.execSQL("attach database '/data/data/com.quararex.tts.service/databases/Tingting.db' as db");

						db.execSQL("CREATE TABLE IF NOT EXISTS PlayPeriod (PeriodIndex INTEGER PRIMARY KEY,BeginHour INTEGER,BeginMinute INTEGER,EndHour INTEGER,EndMinute INTEGER,RepeatDays INTEGER)");
						db.execSQL("insert into PlayPeriod select * from db.PlayPeriod");
					}
				} catch(Exception e) {
					e.toString();
				}
				db.close();
			}			
			editor = pre.edit();
			editor.putBoolean("is_transferred", true);
			editor.commit();

			sendBroadcast(new Intent().setAction(installOkAction));
			
			//更新安装后处理逻辑
			if (lastVer == 0 || lastVer < 3) {
				editor = prefs.edit();
				editor.putInt("version", 3);
				editor.commit();
				String logText = "lastVersion is:" + String.valueOf(lastVer) + ".Now VERSION is:3";
			}

			// installState is changed under installLock, and notify wakes one thread waiting on
			// it.
			synchronized (installLock) {
				installState = 1;
				installLock.notify();
			}
		}
		catch(Exception ex) {
			sendBroadcast(new Intent().setAction(installFailAction));
			installState = 2;
			String msg = 
					getString(R.string.sdcard_notavailable);
			TtsGlobals.showNotification(context, 
					msg, 
					getString(R.string.app_name) + ": ", 
					"install:" + msg, 
					configIntent, 
					TtsGlobals.state);

			context.stopSelf();
			ex.printStackTrace();
		}
	}
	
	public final int stopAudio() throws RemoteException {
		synchronized(this) {

			if(currentInfo != null && currentInfo.enabled) {
				remote.setText(TtsConstants.stoppedByPhoneStatus);
			}

			// Goes through the binder stub in-process, inside this synchronized block.
			remote.removeCaller("phone");
			// Walks backwards so removing index i does not shift entries not yet visited.
			for(int i = taskQueue.size() - 1; i >= 0; i--) {
				TtsInfo info = (TtsInfo)taskQueue.get(i);
				if(info.enabled) {
					taskQueue.remove(i);
					// Each removed task's caller receives a broadcast whose action is the caller
					// string, with type stoppedByPhoneStatus plus the task's id and extra.
					Intent it = 
						new Intent().setAction(info.task.caller);
					it.putExtra("type", TtsConstants.stoppedByPhoneStatus);
					it.putExtra("caller", info.task.caller);
					it.putExtra("id", info.task.id);
					it.putExtra("extra", info.task.extra);
					sendBroadcast(it);
				}
			}

			return 0;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public final void onComplete() {
		// Same setOffEnabled condition as in onDestroy; the accelerometer listener is removed at
		// every completion.
		if(setOffEnabled) {
			sensorManager.unregisterListener(this);
		}

		try {
			// Under speakLock the finished task's caller gets the current status, then currentInfo
			// is cleared and one waiter on speakLock is woken.
			synchronized(speakLock) {
				Intent it = 
					new Intent().setAction(currentInfo.task.caller);
				it.putExtra("type", status);
				it.putExtra("caller", currentInfo.task.caller);
				it.putExtra("id", currentInfo.task.id);
				it.putExtra("extra", currentInfo.task.extra);
				sendBroadcast(it);

				Editor editor = prefs.edit();
				editor.putBoolean("IsSpeak", false);
				editor.commit();

				currentInfo = null;
				isSpeaking = false;
				speakLock.notify();
			}
		}
		catch(Exception e) {
			e.toString();
		}
		finally {
			status = TtsConstants.speakFinishStatus;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return remote;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		context = this;
		exiting = false;
		// One receiver is registered twice. The second filter carries only media-mounted and needs
		// the file data scheme, because that intent carries a file URI.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quararex.ttsservice.updatestart");
		filter.addAction(setOffAction);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction("com.quararex.tts.new.version");
		
		
		IntentFilter sdcardFilter = new IntentFilter();
		sdcardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sdcardFilter.addDataScheme("file");
		
		registerReceiver(serviceReceiver, filter);
		registerReceiver(serviceReceiver, sdcardFilter);
		
		// installFiles uses this in its failure notification.
		configIntent = PendingIntent.getActivity(this, 0, new Intent(this, TtsConfig.class), 0);		 
		setForeground(true);
		prefs = getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE);
		// Decides whether onComplete and onDestroy remove the accelerometer listener.
		setOffEnabled = prefs.getBoolean(setOffKey, true);

		telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		callStateListener = new CallStateListener(this);
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		updateChecker = new RecommendClient(context);
		
		sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);		
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		ttsDirectory = new File(TtsGlobals.ttsDir);
		shared = prefs.getBoolean("shared", false);
		speakingTimes = prefs.getInt("SpeakingTimes", 0);
        
		timeoutTask = new ShareReminderTask(this);
		
		// 1209600000 ms is 14 days.
		handler.postDelayed(timeoutTask, 1209600000L);
		
		// The init thread and speak loop start last, after every field above is set; the loop runs
		// on the shared thread-pool executor.
		new ServiceInitThread(this).start();
		
		initTask = 
		new SpeakLoopTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}	

	@Override
	public void onDestroy() {

		// Persists speakingTimes and clears IsSpeak before the engine is torn down.
		Editor editor = prefs.edit();
		editor.putBoolean("IsSpeak", false);
		editor.putInt("SpeakingTimes", speakingTimes);
		editor.commit();

		if(ttsEngine != null){
			ttsEngine.destroy();
			ttsEngine = null;
		}		

		if(voiceChanger != null){
			voiceChanger.VoiceChangerUnInitialize();
			voiceChanger = null;
		}

		unregisterReceiver(serviceReceiver);
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);

		installState = 0;

		if(setOffEnabled) {
			sensorManager.unregisterListener(this);
		}

		// exiting is set before the notifies, so every woken thread sees it when it re-checks.
		exiting = true;

		synchronized(speakLock) {       		  	
			speakLock.notify();
		}

		synchronized(queueLock) {
			queueLock.notify();
		}

		synchronized(pauseLock) {
			pauseLock.notify();
		}

		synchronized(installLock) {
			installLock.notify();
		}		
		handler.removeCallbacks(timeoutTask);
		super.onDestroy();
	}

	@Override
	public void onSensorChanged(SensorEvent e) {
		if(e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Gravity is about 9.8 m/s², so a z value below -8 occurs when the device lies
			// screen-down; stopAll then runs through the binder.
			if(e.values[2] < -8) {
				if(remote != null) {
					try {
						remote.stopAll();
					}
					catch(RemoteException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		prefs.getString("SetVoice", "girl");
		// Settings are re-applied on each start request, but only once installFiles has created
		// the voice changer.
		if(voiceChanger != null){
			applyVoiceSettings();
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Initialised with the other field declarations, before onCreate registers it.
	 */
	private BroadcastReceiver serviceReceiver = new SystemEventReceiver(this);
}
