/*
 * Shows and saves the text-to-speech settings screen: male or female voice, timbre, tone and speed
 * sliders, media volume, a set-off switch, and an optional play period with begin time, end time
 * and repeat days. Settings live in a private SharedPreferences file. loadPreferences reads them
 * in onCreate and again in onResume, and each user change is committed at once and then pushed to
 * the ITtsService held in ttsService, but only when installSucceeded is true. A complete play
 * period is written to a SQLite table and handed to PlayPeriodScheduler. onDestroy stops speech,
 * unbinds if a bind was requested, and unregisters the receiver.
 */
package com.quararex.tts.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.emar.escore.recommendwall.RecommendSDK;
import com.emar.escore.sdk.YjfSDK;
import com.quararex.tts.service.ITtsService;
import com.quararex.tts.service.R;
import com.quararex.tts.service.TtsTask;
import com.quararex.tts.util.RecommendClient;
import com.quararex.tts.utility.PlayPeriodScheduler;
import com.quararex.tts.utility.RepeatDays;
import com.quararex.tts.utility.TtsGlobals;

import java.io.File;
import java.util.Calendar;
import java.util.Random;

public class TtsConfigMain extends Activity implements TimePickerDialog.OnTimeSetListener, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener
{
	/**
	 * Timbre, tone and speed hold slider positions; their seek bars get a maximum of 10 in
	 * onCreate, and defaultLevel 5 is the default and the reset value.
	 */
	private int timbre;
	private int tone;
	private int speed;
	/**
	 * Last known STREAM_MUSIC volume; onProgressChanged measures how many single steps to adjust
	 * from this value.
	 */
	private int streamVolume;

	private ImageView recommendImage;

	/**
	 * These three actions are registered on installReceiver in onCreate; setOffAction is also
	 * broadcast by onClick when the set-off switch is toggled.
	 */
	private final String smsReceivedAction = "android.provider.Telephony.SMS_RECEIVED";
	private final String installOkAction = "com.quararex.message.installok";
	private final String setOffAction = "com.quararex.tts.setoff";

	/**
	 * ttsServiceName is the caller of the try-voice task and also an action on the receiver
	 * filter; ttsServiceKey is what stop is called with.
	 */
	private final String ttsServiceName = "TtsService";
	private final String ttsServiceKey = "TtsService";
	private final String voiceKey = "Voice";
	private final String timbreKey = "Timbre";
	private final String toneKey = "Tone";
	private final String speedKey = "Speed";
	private final String setOffKey = "SetOff";
	private final String playSegmentKey = "PlaySegment";
	private final String beginTimeSetKey = "BeginTimeSet";
	private final String endTimeSetKey = "EndTimeSet";
	private final String repeatDaysSetKey = "RepeatDaysSet";
	private final String beginHourKey = "BeginHour";
	private final String beginMinuteKey = "BeginMinute";
	private final String endHourKey = "EndHour";
	private final String endMinuteKey = "EndMinute";
	private final String installStatusKey = "InstallStatus";
	private final String remindGuideKey = "RemindGuide";

	/**
	 * Used as the id of every try-voice task.
	 */
	private final Long defaultTaskId = (long) -1;
	private final int defaultLevel = 5;

	/**
	 * Stays null until something assigns it; each use in this class checks for null first.
	 */
	ITtsService ttsService = null;
	/**
	 * Result of the last bindService call; onDestroy unbinds only when this is true.
	 */
	private boolean serviceBound = false;

	private final int idleState = 0;
	private final int activeState = 1;
	private final int noneState = 0;

	private boolean remindGuide = true;
	private boolean voiceIsFemale = true;
	private boolean playSegment = false;
	/**
	 * Chooses whether the time picker result goes to the begin or the end time; both
	 * showTimePicker and onTimeSet read it.
	 */
	private boolean settingBeginTime = false;
	private boolean setOffEnabled = true;
	/**
	 * A play period is saved only when both of these are true.
	 */
	private boolean beginTimeSet = false;
	private boolean endTimeSet = false;
	boolean installSucceeded = false;
	/**
	 * Set by tryVoice when the try button is pressed before installSucceeded is true.
	 */
	boolean pendingInstallNotice = false;
	/**
	 * onClick reads this to decide whether the try-voice button starts speech or stops it.
	 */
	boolean tryingVoice = false;

	private int repeatDays = 127;
	private int beginHour = 0;
	private int beginMinute = 0;
	private int endHour = 0;
	private int endMinute = 0;

	Button tryVoiceButton = null;
	private Button defaultVoiceButton = null;
	private Button moreVoiceButton = null;

	private ImageView femaleImage = null;
	private ImageView maleImage = null;

	private SeekBar timbreSeekBar = null;
	private SeekBar toneSeekBar = null;
	private SeekBar speedSeekBar = null;
	private SeekBar volumeSeekBar = null;
	private AudioManager audioManager = null;

	private LinearLayout setOffLayout = null;
	private TextView setOffSummary = null;
	private ImageView setOffCheckbox = null;

	private LinearLayout playSegmentLayout = null;
	private TextView playSegmentSummary = null;
	private ImageView playSegmentCheckbox = null;

	private LinearLayout beginTimeLayout = null;
	private TextView beginTimeSummary = null;
	private LinearLayout endTimeLayout = null;
	private TextView endTimeSummary = null;
	private LinearLayout repeatLayout = null;
	private TextView repeatSummary = null;

	LinearLayout settingsGroup1 = null;
	private LinearLayout settingsGroup2 = null;

	private LinearLayout aboutLayout = null;
	
	private LinearLayout recommendLayout = null;
	private TextView recommendSummary = null;

	private View playSegmentBeginDivider = null;
	private View beginEndDivider = null;
	private View endRepeatDivider = null;

	ScrollView scrollView = null;

	/**
	 * Posts showSettingsTask to the main thread after the play-period rows are made visible.
	 */
	private final Handler handler = new Handler();

	/**
	 * Records named UI events through logEvent.
	 */
	RecommendClient statsLogger = null;

	/**
	 * Null until onCreate assigns it; loadPreferences checks for null, but the click and slider
	 * handlers use it directly.
	 */
	SharedPreferences prefs = null;

	/**
	 * Zero-pads both parts to two digits, so (7, 5) gives "07:05" and (13, 30) gives "13:30".
	 */
	private static String formatTime(int hour, int minute)
	{
		StringBuffer time = new StringBuffer();
		if (hour < 10)
			time.append("0");
		time.append(hour).append(":");
		if (minute < 10)
			time.append("0");
		time.append(minute);
		return time.toString();
	}

	/**
	 * Copies every stored setting into its field, using the same defaults as the field
	 * declarations.
	 */
	void loadPreferences()
	{
		if (prefs != null)
		{
			voiceIsFemale = prefs.getBoolean(voiceKey, true);
			timbre = prefs.getInt(timbreKey, defaultLevel);
			tone = prefs.getInt(toneKey, defaultLevel);
			speed = prefs.getInt(speedKey, defaultLevel);
			setOffEnabled = prefs.getBoolean(setOffKey, true);
			playSegment = prefs.getBoolean(playSegmentKey, false);
			// When play-period mode is off, the scheduler's segment setting is cleared, so the
			// scheduler never keeps a period the switch says is off.
			if (!playSegment)
			{
				PlayPeriodScheduler.clearSegmentallySetting(this);
			}
			beginTimeSet = prefs.getBoolean(beginTimeSetKey, false);
			endTimeSet = prefs.getBoolean(endTimeSetKey, false);
			repeatDays = prefs.getInt(repeatDaysSetKey, 127);
			beginHour = prefs.getInt(beginHourKey, 0);
			beginMinute = prefs.getInt(beginMinuteKey, 0);
			endHour = prefs.getInt(endHourKey, 0);
			endMinute = prefs.getInt(endMinuteKey, 0);
			installSucceeded = prefs.getBoolean(installStatusKey, false);
			String installLog = "mInstallSucceeded: " +
					installSucceeded;
		}
	}

	/**
	 * Shows the on or off drawable for a switch-style ImageView.
	 */
	private static void setSwitchImage(ImageView view, boolean checked)
	{
		if (checked)
			view.setImageResource(R.drawable.on);
		else
			view.setImageResource(R.drawable.off);
	}

	private void updateVoiceImages()
	{
		if (voiceIsFemale)
		{
			femaleImage.setImageResource(R.drawable.female_on);
			maleImage.setImageResource(R.drawable.male_off);
		}
		else
		{
			femaleImage.setImageResource(R.drawable.female_off);
			maleImage.setImageResource(R.drawable.male_on);
		}
	}

	/**
	 * Hides the three play-period rows and their three dividers; onClick shows the same six views
	 * when the mode is turned on.
	 */
	private void hideSegmentViews()
	{
		beginTimeLayout.setVisibility(View.GONE);
		endTimeLayout.setVisibility(View.GONE);
		repeatLayout.setVisibility(View.GONE);
		playSegmentBeginDivider.setVisibility(View.GONE);
		beginEndDivider.setVisibility(View.GONE);
		endRepeatDivider.setVisibility(View.GONE);
	}

	private void updateSetOffSummary()
	{
		if (setOffEnabled)
			setOffSummary.setText(getString(R.string.setOff_summaryOn));
		else
			setOffSummary.setText(getString(R.string.setOff_summaryOff));
	}

	private void updatePlaySegmentSummary()
	{
		if (playSegment)
			playSegmentSummary.setText(getString(R.string.playPeriod_segmentallyon));
		else
			playSegmentSummary.setText(getString(R.string.playPeriod_segmentallyoff));
	}

	/**
	 * Does nothing until both begin and end times are set. It writes one row at PeriodIndex 0 and
	 * then reschedules.
	 */
	private void savePlayPeriod()
	{
		if (beginTimeSet && endTimeSet)
		{
			int beginH = beginHour;
			int beginM = beginMinute;
			int endH = endHour;
			int endM = endMinute;
			int repeat = repeatDays;
			int index = 0;
			ContentValues values = new ContentValues();
			values.put("PeriodIndex", index);
			values.put("BeginHour", beginH);
			values.put("BeginMinute", beginM);
			values.put("EndHour", endH);
			values.put("EndMinute", endM);
			values.put("RepeatDays", repeat);
			// Database work is done while holding TtsGlobals.dbLock, so other code that locks the
			// same object cannot interleave with it.
			synchronized (TtsGlobals.dbLock)
			{
				SQLiteDatabase db = openOrCreateDatabase("TingtingTimeController.db",
						0, null);
				// Any exception from creating the table is ignored, and the method goes on to the
				// query.
				try
				{
					db.execSQL("CREATE TABLE IF NOT EXISTS PlayPeriod (PeriodIndex INTEGER PRIMARY KEY,BeginHour INTEGER,BeginMinute INTEGER,EndHour INTEGER,EndMinute INTEGER,RepeatDays INTEGER)");
				}
				catch (Exception ex)
				{
				}
				// Rows whose PeriodIndex equals 0 are deleted before the insert. Without this, the
				// insert would hit the primary key and SQLiteDatabase.insert would return -1
				// instead of replacing the row.
				Cursor cursor = db.rawQuery("SELECT * FROM PlayPeriod", null);
				int count = 0;
				// find the already saved manual play period.
				while (count < cursor.getCount())
				{
					cursor.moveToPosition(count);
					int pos = cursor.getInt(cursor
							.getColumnIndex("PeriodIndex"));
					if (pos == index)
						db.execSQL("DELETE FROM PlayPeriod WHERE PeriodIndex=" + pos);
					count++;
				}
				cursor.close();
				// save the new manual period to database
				db.insert("PlayPeriod", null, values);
				db.close();
			}
			// Runs after the lock is released and the database is closed, so the scheduler reads
			// the row just written.
			PlayPeriodScheduler.rescheduleAll(this);
		}
	}

	/**
	 * The dialog opens at the current time, unless the side being edited already has a time. For
	 * example, editing the begin time while beginTimeSet is true opens at beginHour:beginMinute.
	 * The choice arrives in onTimeSet, because this activity is the listener.
	 */
	private void showTimePicker()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		if (settingBeginTime && beginTimeSet)
		{
			hour = beginHour;
			minute = beginMinute;
		}
		else if (!settingBeginTime && endTimeSet)
		{
			hour = endHour;
			minute = endMinute;
		}
		// Uses 24-hour mode when the system is set to 24-hour format.
		new TimePickerDialog(this, this, hour, minute, DateFormat
				.is24HourFormat(this)).show();
	}

	/**
	 * Maps the timbre slider to two arguments. Female passes timbre - 5 twice, so 0..10 becomes
	 * -5..5 and the default 5 becomes (0, 0). Male passes timbre - 10 and timbre - 13, so the
	 * default 5 becomes (-5, -8).
	 */
	private void applyTimbre()
	{
		if ((ttsService != null) && installSucceeded)
		{
			if (voiceIsFemale)
			{
				try
				{
					ttsService.setTimbre((timbre - 5), (timbre - 5));
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					ttsService.setTimbre((timbre - 10), (timbre - 13));
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Maps the slider 0..10 to 0.5..1.5. For example, 5 gives 5 / 10 + 0.5 = 1.0. The cast to
	 * float keeps the division from truncating to zero.
	 */
	private void applyTone()
	{
		if ((ttsService != null) && installSucceeded)
		{
			try
			{
				ttsService.setTone(((float) (tone) / 10) + 0.5f);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same mapping as applyTone: slider 0 gives 0.5, 5 gives 1.0 and 10 gives 1.5.
	 */
	private void applySpeed()
	{
		if ((ttsService != null) && installSucceeded)
		{
			try
			{
				ttsService.setSpeed(((float) (speed) / 10) + 0.5f);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loaded from a string array in onCreate. tryVoice picks a random entry, so the array must not
	 * be empty, because Random.nextInt(0) throws.
	 */
	private String[] voiceNames = null;

	/**
	 * Speaks a random sample text and interrupts anything playing. Tone, speed and timbre are
	 * re-sent just before speak, so the sample always uses the current slider values. Each remote
	 * call has its own try block, so one failure does not skip the rest.
	 */
	final void tryVoice()
	{
		if (installSucceeded)
		{
			getString(R.string.tryvoicetext);
			TtsTask task = new TtsTask();
			task.interrupt = true;
			task.queued = false;
			task.id = defaultTaskId;
			task.caller = ttsServiceName;
			// Seeded with the current time, so each press picks a new random sample.
			Random rand = new Random(System.currentTimeMillis());
			task.text = voiceNames[rand.nextInt(voiceNames.length)];
			task.ringChannel = false;

			// With no connected service, the button press only asks for a binding and nothing is
			// spoken; a later press can then speak.
			if (ttsService != null)
			{
				try
				{
					ttsService.setTone(((float) (tone) / 10) + 0.5f);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
				try
				{
					ttsService.setSpeed(((float) (speed) / 10) + 0.5f);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
				if (voiceIsFemale)
				{
					try
					{
						ttsService.setTimbre((timbre - 5), (timbre - 5));
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					try
					{
						ttsService.setTimbre((timbre - 10), (timbre - 13));
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
				try
				{
					ttsService.speak(task);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// not bound to the service yet
				serviceBound = getApplicationContext().bindService(
						new Intent("com.quararex.tts.service.TtsService"), ttsConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		else
		{
			// The flag records that the user pressed try-voice before the data was installed.
			Toast.makeText(this, R.string.datainstalling, Toast.LENGTH_SHORT).show();
			pendingInstallNotice = true;
		}
	}

	/**
	 * Request code 0 comes from the repeat row. Result code 1 carries the new mask in the
	 * "RepeatDays" extra, which is stored, shown and saved through savePlayPeriod. savePlayPeriod
	 * writes only if both times are set; any other result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 0:
			switch (resultCode)
			{
			case 1:
				repeatDays = data.getExtras().getInt("RepeatDays");
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(repeatDaysSetKey, repeatDays);
				editor.commit();
				repeatSummary.setText(new RepeatDays(repeatDays).toDisplayText(this));
				savePlayPeriod();
				break;
			case RESULT_CANCELED:
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Finds which control was clicked by comparing references with the stored views. Each branch
	 * saves its change before it applies or broadcasts it.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == femaleImage)
		{
			// The choice is committed before applyTimbre, so the gender is saved even when the
			// service is not bound or the install has not finished.
			voiceIsFemale = true;
			updateVoiceImages();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(voiceKey, voiceIsFemale);
			editor.commit();
			applyTimbre();
			statsLogger.logEvent("FemaleVoice", "", 2);
		}
		else if (view == maleImage)
		{
			voiceIsFemale = false;
			updateVoiceImages();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(voiceKey, voiceIsFemale);
			editor.commit();
			applyTimbre();
			statsLogger.logEvent("MaleVoice", "", 2);
		}
		else if (view == tryVoiceButton)
		{
			// When tryingVoice is true, the same button stops speech and resets its label; this
			// happens only if a service is connected.
			if (tryingVoice == false)
			{
				tryVoice();
				statsLogger.logEvent("TryVoice", "", 2);
			}
			else
			{
				if (ttsService != null)
				{
					try
					{
						ttsService.stop(ttsServiceKey);
						tryingVoice = false;
						tryVoiceButton.setText(getString(R.string.tryvoice));
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		else if (view == defaultVoiceButton)
		{
			// setProgress does not call onStopTrackingTouch, and onProgressChanged acts only on
			// the volume bar. So the fields and prefs are set here explicitly, and all three
			// values are pushed to the service.
			timbreSeekBar.setProgress(defaultLevel);
			toneSeekBar.setProgress(defaultLevel);
			speedSeekBar.setProgress(defaultLevel);
			timbre = defaultLevel;
			tone = defaultLevel;
			speed = defaultLevel;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(timbreKey, timbre);
			editor.putInt(toneKey, tone);
			editor.putInt(speedKey, speed);
			editor.commit();
			applyTimbre();
			applyTone();
			applySpeed();
			statsLogger.logEvent("DefaultVoice", "", 2);
		}
		else if (view == moreVoiceButton)
		{
			Intent intent = new Intent(this, com.quararex.tts.config.TtsAdvanced.class);
			startActivity(intent);
		}
		else if (view == setOffLayout)
		{
			// The new state is committed, shown, and then broadcast under the SetOff extra.
			setOffEnabled = !setOffEnabled;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(setOffKey, setOffEnabled);
			editor.commit();
			setSwitchImage(setOffCheckbox, setOffEnabled);
			updateSetOffSummary();
			Intent intent = new Intent();
			intent.setAction(setOffAction);
			intent.putExtra(setOffKey, setOffEnabled);
			sendBroadcast(intent);
			statsLogger.logEvent("LlSetOffMode", "", 2);
		}
		else if (view == playSegmentLayout)
		{
			// Turning the mode on writes SegmentallySetting = 1 to the PlayPeriod.config
			// preferences. Turning it off clears that setting through the scheduler.
			playSegment = !playSegment;

			if (playSegment)
			{
				SharedPreferences preferences = getSharedPreferences(
						"PlayPeriod.config", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("SegmentallySetting", 1);
				editor.commit();
			}
			else
			{
				PlayPeriodScheduler.clearSegmentallySetting(this);
			}

			updatePlaySegmentSummary();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(playSegmentKey, playSegment);
			editor.commit();
			setSwitchImage(playSegmentCheckbox, playSegment);
			if (playSegment)
			{
				beginTimeLayout.setVisibility(View.VISIBLE);
				endTimeLayout.setVisibility(View.VISIBLE);
				repeatLayout.setVisibility(View.VISIBLE);
				playSegmentBeginDivider.setVisibility(View.VISIBLE);
				beginEndDivider.setVisibility(View.VISIBLE);
				endRepeatDivider.setVisibility(View.VISIBLE);
				// The scroll task is posted, so it runs on the main thread after this click has
				// returned.
				handler.post(showSettingsTask);
			}
			else
				hideSegmentViews();
			statsLogger.logEvent("LlPlaySegment", "", 2);
		}
		else if (view == beginTimeLayout)
		{
			// settingBeginTime must be set before showTimePicker, because that method and
			// onTimeSet both read it.
			settingBeginTime = true;
			showTimePicker();
			statsLogger.logEvent("LlSetBeginTime", "", 2);
		}
		else if (view == endTimeLayout)
		{
			settingBeginTime = false;
			showTimePicker();
			statsLogger.logEvent("LlSetEndTime", "", 2);
		}
		else if (view == repeatLayout)
		{
			// Passes the current mask to the repeat screen. Its answer returns through
			// onActivityResult with request code 0.
			Intent intent = new Intent(this, com.quararex.tts.utility.SetRepeat.class);
			intent.putExtra(repeatDaysSetKey, repeatDays);
			startActivityForResult(intent, 0);
			statsLogger.logEvent("LlSetRepeat", "", 2);
		}
		else if (view == aboutLayout)
		{
			Intent intent = new Intent(this, com.quararex.tts.config.TtsAbout.class);
			startActivity(intent);
		}
		else if (view == recommendLayout)
		{
			statsLogger.logEvent("ClickRecommend", "menu", 2);
			RecommendSDK.getInstance(this).showAdlist();
		}
	}

	/**
	 * Preferences are loaded before the service bind and before the views are found. onResume
	 * pushes the loaded values into the views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.ttservice_config);
		statsLogger = new RecommendClient(this);
		statsLogger.logEvent("TtsConfig", "", 1);

		recommendImage = (ImageView)findViewById(R.id.ttslab_recommend);
		YjfSDK.getInstance(this, null).initInstance("YOUR_APP_ID", "YOUR_APP_KEY",
				"21", "sdk 3.1.3");
		recommendImage.setOnClickListener(new RecommendClickListener(this));

		File sdcard = new File(TtsGlobals.ttsDir);
		prefs = getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE);
		remindGuide = prefs.getBoolean(remindGuideKey, true);
		loadPreferences();
		// If TtsGlobals.ttsDir does not exist, the service is not bound and the activity finishes.
		// finish does not return early, so the rest of onCreate still runs and wires up the views.
		if (sdcard.exists())
		{
			if (ttsService == null)
			{
				serviceBound = getApplicationContext().bindService(
						new Intent("com.quararex.tts.service.TtsService"), ttsConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		else
		{
			Toast.makeText(this, R.string.sdcard_notavailable, Toast.LENGTH_SHORT).show();
			finish();
		}

		// Must be loaded before any try-voice click, because tryVoice indexes into it.
		voiceNames = getResources().getStringArray(R.array.voices);

		// One receiver gets all three actions, with the highest filter priority. It is
		// unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(smsReceivedAction);
		filter.setPriority(Integer.MAX_VALUE);
		filter.addAction(installOkAction);
		filter.addAction(ttsServiceName);
		registerReceiver(installReceiver, filter);

		scrollView = (ScrollView)findViewById(R.id.scrollview);

		settingsGroup1 = (LinearLayout)findViewById(R.id.settings_group1);
		settingsGroup2 = (LinearLayout)findViewById(R.id.settings_group2);

		tryVoiceButton = (Button)findViewById(R.id.try_voice);
		tryVoiceButton.setOnClickListener(this);

		defaultVoiceButton = (Button)findViewById(R.id.default_voice);
		defaultVoiceButton.setOnClickListener(this);

		moreVoiceButton = (Button)findViewById(R.id.more_voice);
		moreVoiceButton.setOnClickListener(this);

		femaleImage = (ImageView)findViewById(R.id.image_female);
		femaleImage.setOnClickListener(this);

		maleImage = (ImageView)findViewById(R.id.image_male);
		maleImage.setOnClickListener(this);

		timbreSeekBar = (SeekBar)findViewById(R.id.seekbar_customtimbre);
		timbreSeekBar.setOnSeekBarChangeListener(this);
		// Gives 11 positions, 0..10, which the apply methods map to their ranges.
		timbreSeekBar.setMax(10);

		toneSeekBar = (SeekBar)findViewById(R.id.seekbar_customtone);
		toneSeekBar.setOnSeekBarChangeListener(this);
		toneSeekBar.setMax(10);

		speedSeekBar = (SeekBar)findViewById(R.id.seekbar_customspeed);
		speedSeekBar.setOnSeekBarChangeListener(this);
		speedSeekBar.setMax(10);

		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		volumeSeekBar = (SeekBar)findViewById(R.id.seekbar_customvolume);
		volumeSeekBar.setOnSeekBarChangeListener(this);
		// The volume bar's range matches the music stream's own steps, so one slider unit equals
		// one adjustment step.
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		setOffLayout = (LinearLayout)findViewById(R.id.layout_setoffmode);
		setOffCheckbox = (ImageView)findViewById(R.id.checkbox_setoffmode);
		setOffSummary = (TextView)findViewById(R.id.setoffmode_summary);
		setOffLayout.setOnClickListener(this);

		beginTimeLayout = (LinearLayout)findViewById(R.id.layout_setbegintime);
		beginTimeSummary = (TextView)findViewById(R.id.setbegintime_summary);
		beginTimeLayout.setOnClickListener(this);

		endTimeLayout = (LinearLayout)findViewById(R.id.layout_setendtime);
		endTimeSummary = (TextView)findViewById(R.id.setendtime_summary);
		endTimeLayout.setOnClickListener(this);

		repeatLayout = (LinearLayout)findViewById(R.id.layout_setrepeat);
		repeatSummary = (TextView)findViewById(R.id.setrepeat_summary);
		repeatLayout.setOnClickListener(this);

		aboutLayout = (LinearLayout)findViewById(R.id.layout_aboutme);
		aboutLayout.setOnClickListener(this);
		
		
		recommendLayout = (LinearLayout)findViewById(R.id.layout_recommend);
		recommendSummary = (TextView)findViewById(R.id.recommend_summary);
		recommendLayout.setOnClickListener(this);

		playSegmentBeginDivider = findViewById(R.id.view_psandbegin);
		beginEndDivider = findViewById(R.id.view_beginandend);
		endRepeatDivider = findViewById(R.id.view_endandrepeat);

		playSegmentLayout = (LinearLayout)findViewById(R.id.layout_setplaysegment);
		playSegmentCheckbox = (ImageView)findViewById(R.id.checkbox_setplaysegment);
		playSegmentSummary = (TextView)findViewById(R.id.setplaysegment_summary);
		playSegmentLayout.setOnClickListener(this);

		// The guide dialog appears while remindGuide is true in prefs. Its two buttons get
		// separate listeners.
		if (remindGuide == true)
		{
			new AlertDialog.Builder(this)
					.setTitle(R.string.guide_head)
					.setIcon(R.drawable.icon)
					.setMessage(R.string.guide_content)
					.setPositiveButton(R.string.never_remind, new RemindGuideListener(this))
					.setNegativeButton(R.string.guide_known, new DismissListener(this))
					.show();
		}
	}

	/**
	 * Speech is stopped before unbinding, while the service reference is still usable.
	 */
	@Override
	public void onDestroy()
	{
		if (ttsService != null)
		{
			try
			{
				ttsService.stop(ttsServiceKey);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		// Unbinding is done whenever a binding was asked for, even if it has not connected yet.
		if (serviceBound)
		{
			getApplicationContext().unbindService(ttsConnection);
		}
		unregisterReceiver(installReceiver);
		super.onDestroy();
	}

	/**
	 * Volume keys change STREAM_MUSIC instead of the default stream, and the key is consumed.
	 * streamVolume is updated before setProgress, so onProgressChanged sees no difference and
	 * makes no further adjustment.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeSeekBar.setProgress(streamVolume);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeSeekBar.setProgress(streamVolume);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Stops any speech from this screen whenever the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		if (ttsService != null)
		{
			try
			{
				ttsService.stop(ttsServiceKey);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	/**
	 * Runs for user drags and for setProgress calls in code alike. Each one-step adjustment is
	 * repeated for the difference: with streamVolume 3 and progress 7 there are four ADJUST_RAISE
	 * calls, and then streamVolume becomes 7. The other three bars are handled in
	 * onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (seekBar == volumeSeekBar)
		{
			// step the stream volume one unit at a time towards the new position
			if (progress < streamVolume)
			{
				for (int i = 0; i < (streamVolume - progress); i++)
				{
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
							AudioManager.ADJUST_LOWER,
							AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				}
			}
			else
			{
				for (int i = 0; i < (progress - streamVolume); i++)
				{
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
							AudioManager.ADJUST_RAISE,
							AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				}
			}
			streamVolume = progress;
		}
	}

	/**
	 * Rereads prefs and refreshes every control. The play-period summaries come from
	 * PlayPeriodScheduler, not from the fields. setProgress on the voice sliders does not push
	 * values to the service.
	 */
	@Override
	protected void onResume()
	{
		loadPreferences();

		updateVoiceImages();
		timbreSeekBar.setProgress(timbre);
		toneSeekBar.setProgress(tone);
		speedSeekBar.setProgress(speed);
		// The volume is read before setProgress, so onProgressChanged sees zero difference and
		// adjusts nothing.
		streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeSeekBar.setProgress(streamVolume);

		beginTimeSummary.setText(PlayPeriodScheduler.getBeginTimeText(this));
		endTimeSummary.setText(PlayPeriodScheduler.getEndTimeText(this));
		repeatSummary.setText(PlayPeriodScheduler.getRepeatDays(this).toDisplayText(this));

		setSwitchImage(setOffCheckbox, setOffEnabled);
		updateSetOffSummary();

		setSwitchImage(playSegmentCheckbox, playSegment);
		// The rows are hidden only here; when the mode is on they keep their layout visibility.
		if (!playSegment)
		{
			hideSegmentViews();
		}
		updatePlaySegmentSummary();
		
		recommendSummary.setTextColor(Color.RED);
		recommendSummary.setText(R.string.find_good_app);

		super.onResume();
	}

	/**
	 * Syncs the volume slider with the stream volume, which may have changed while the activity
	 * was stopped.
	 */
	@Override
	public void onStart()
	{
		streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeSeekBar.setProgress(streamVolume);
		super.onStart();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	/**
	 * Voice sliders are saved and applied only when a drag ends, not during the drag, so the
	 * service gets one update per gesture.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		int progress = seekBar.getProgress();
		if (seekBar == timbreSeekBar)
		{
			timbre = progress;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(timbreKey, timbre);
			editor.commit();
			applyTimbre();
			statsLogger.logEvent("Timbre", "", 2);
		}
		else if (seekBar == toneSeekBar)
		{
			tone = progress;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(toneKey, tone);
			editor.commit();
			applyTone();
			statsLogger.logEvent("Tone", "", 2);
		}
		else if (seekBar == speedSeekBar)
		{
			speed = progress;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(speedKey, speed);
			editor.commit();
			applySpeed();
			statsLogger.logEvent("SpeedScale", "", 2);
		}
	}

	/**
	 * Field initializers run during construction, so ttsConnection, showSettingsTask and
	 * installReceiver all exist before onCreate uses them.
	 */
	ServiceConnection ttsConnection = new ConfigServiceConnection(
			this);

	private Runnable showSettingsTask = new ScrollRunnable(this);

	private BroadcastReceiver installReceiver = new ConfigReceiver(this);

	/**
	 * Stores the chosen time on the side being edited and marks that side set. Nothing is saved
	 * until both sides are set.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		if (settingBeginTime)
		{
			beginHour = hourOfDay;
			beginMinute = minute;
			beginTimeSummary.setText(formatTime(beginHour, beginMinute));
			beginTimeSet = true;
		}
		else
		{
			endHour = hourOfDay;
			endMinute = minute;
			endTimeSummary.setText(formatTime(endHour, endMinute));
			endTimeSet = true;
		}
		String testText = "Begin: " + beginHour + ":" + beginMinute + ", End: " +
				endHour + ":" + endMinute;
		String testText2 = "BeginTimeSet: " + beginTimeSet + ", EndTimeSet: " +
				endTimeSet;

		// The period must end at or after its start. For example, begin 22:00 then end 06:00 makes
		// isTimeAtOrAfter(6, 0, 22, 0) false. The side just edited is then unset, its summary is
		// reset, and a toast is shown, while the other side stays set.
		if (beginTimeSet && endTimeSet)
		{
			if (!PlayPeriodScheduler.isTimeAtOrAfter(endHour, endMinute, beginHour,
					beginMinute))
			{
				if (settingBeginTime)
				{
					beginTimeSet = false;
					beginTimeSummary.setText(R.string.time_Unenabled);
				}
				else
				{
					endTimeSet = false;
					endTimeSummary.setText(R.string.time_Unenabled);
				}
				Toast.makeText(this, getString(R.string.time_Setwrong), Toast.LENGTH_SHORT)
						.show();
			}
			else
			{
				// The database row is written first, and then both times and flags are committed
				// to prefs, so loadPreferences restores the same period.
				savePlayPeriod();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(beginTimeSetKey, beginTimeSet);
				editor.putInt(beginHourKey, beginHour);
				editor.putInt(beginMinuteKey, beginMinute);
				editor.putBoolean(endTimeSetKey, endTimeSet);
				editor.putInt(endHourKey, endHour);
				editor.putInt(endMinuteKey, endMinute);
				editor.commit();
			}
		}
	}

}
