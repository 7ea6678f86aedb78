/*
 * Robolectric tests for the settings tab. Each test starts from a freshly opened settings tab
 * backed by the stub server. The test acts on the tab's views through click, slide and time-picker
 * helpers, then checks three things: the service preference file, the views, and the system
 * services the tab drives (audio volume, alarms, broadcasts and started activities). Several tests
 * depend on order: the play-period switch must be turned on before the begin and end rows become
 * visible, and activity results must be fed back by hand.
 */
package com.quararex.tts.config;

import static com.quararex.tts.config.Screens.image;
import static com.quararex.tts.config.Screens.slide;
import static com.quararex.tts.config.Screens.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quararex.tts.Host;
import com.quararex.tts.service.R;
import com.quararex.tts.utility.PlayPeriodScheduler;
import com.quararex.tts.utility.SetRepeat;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private Host host;
    /**
     * The tab host activity, which receives volume key events and can switch between tabs;
     * settings is the activity inside its settings tab.
     */
    private TabActivity config;
    private TtsConfigMain settings;
    /**
     * Most assertions read saved values from this preference file rather than from the views.
     */
    private SharedPreferences prefs;

    @Before
    public void openTheSettingsTab() throws Exception {
        StubServer.start(new File("stubs/data"));
        host = new Host();
        // A phone's music volume is seldom 0, and Robolectric's does not rise from 0.
        ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        // Opens the config screen on the tab with index 1, where the settings activity lives.
        config = Screens.open(host, 1);
        settings = (TtsConfigMain) tab(config, "TtsConfig");
        prefs = settings.getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE);
    }

    @After
    public void stopServices() throws Exception {
        host.stopServices();
    }

    /**
     * Idling the main looper lets work posted by the click finish before the caller asserts.
     */
    private void click(int id) {
        settings.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void theGuideShowsOnTheFirstOpenUntilTheUserSaysNever() throws Exception {
        // The guide dialog was already raised by the first open in setUp, so no action is needed
        // before checking it.
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(guide.isShowing());
        assertEquals(settings.getString(R.string.guide_head), shadowOf(guide).getTitle().toString());
        guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("RemindGuide", true));

        // Reopening after the positive button must raise no new dialog, so the latest dialog is
        // still the object dismissed above.
        Screens.open(host, 1);
        assertSame(guide, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theVoiceImagesFollowTheChoiceAndItIsSaved() {
        click(R.id.image_male);
        assertFalse(prefs.getBoolean("Voice", true));
        assertEquals(R.drawable.male_on, image(settings.findViewById(R.id.image_male)));
        assertEquals(R.drawable.female_off, image(settings.findViewById(R.id.image_female)));
        click(R.id.image_female);
        assertTrue(prefs.getBoolean("Voice", false));
        assertEquals(R.drawable.female_on, image(settings.findViewById(R.id.image_female)));
    }

    @Test
    public void theVoiceSlidersAreSavedWhenLetGoAndDefaultPutsThemBack() {
        // Slides each voice slider to a distinct value, so a mix-up between the preference keys
        // would show in the asserts below.
        slide(settings.findViewById(R.id.seekbar_customtimbre), 8);
        slide(settings.findViewById(R.id.seekbar_customtone), 2);
        slide(settings.findViewById(R.id.seekbar_customspeed), 10);
        assertEquals(8, prefs.getInt("Timbre", -1));
        assertEquals(2, prefs.getInt("Tone", -1));
        assertEquals(10, prefs.getInt("Speed", -1));

        // The default button resets all three stored values to 5 and moves the sliders back as
        // well, checked here on the speed bar.
        click(R.id.default_voice);
        assertEquals(5, prefs.getInt("Timbre", -1));
        assertEquals(5, prefs.getInt("Tone", -1));
        assertEquals(5, prefs.getInt("Speed", -1));
        assertEquals(5, ((SeekBar) settings.findViewById(R.id.seekbar_customspeed)).getProgress());
    }

    @Test
    public void theVolumeSliderAndKeysSetTheMusicVolume() {
        AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = settings.findViewById(R.id.seekbar_customvolume);
        // The volume bar's range is the music stream's own range, so a progress value maps
        // one-to-one to a volume step.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        slide(bar, 3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The key event must be consumed. Starting from 3, one volume-up gives 4, and two
        // volume-downs then give 2; the bar follows each change.
        assertTrue(config.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, bar.getProgress());
        config.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        config.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(2, bar.getProgress());
    }

    @Test
    public void setOffModeIsSavedAndBroadcast() {
        // Clicking the row flips the set-off mode from its starting value to false, and the
        // summary and checkbox image both change to the off state.
        click(R.id.layout_setoffmode);
        assertFalse(prefs.getBoolean("SetOff", true));
        assertEquals(settings.getString(R.string.setOff_summaryOff), text(R.id.setoffmode_summary));
        assertEquals(R.drawable.off, image(settings.findViewById(R.id.checkbox_setoffmode)));
        // Picks the first broadcast carrying the set-off action; get() fails the test if none was
        // sent.
        Intent sent = shadowOf(settings.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.quararex.tts.setoff".equals(i.getAction())).findFirst().get();
        assertFalse(sent.getBooleanExtra("SetOff", true));
    }

    /**
     * Opens the picker for the given row, sets the time and confirms it, then idles so the screen
     * handles the chosen time before returning.
     */
    private void pickTime(int row, int hour, int minute) {
        click(row);
        TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPlayPeriodIsSetWithItsDaysAndScheduled() throws Exception {
        // The time rows stay hidden until the play-period switch is turned on.
        assertEquals(View.GONE, settings.findViewById(R.id.layout_setbegintime).getVisibility());
        click(R.id.layout_setplaysegment);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_setbegintime).getVisibility());
        assertEquals(1, settings.getSharedPreferences("PlayPeriod.config", 0).getInt("SegmentallySetting", 0));
        assertTrue(prefs.getBoolean("PlaySegment", false));

        pickTime(R.id.layout_setbegintime, 8, 30);
        // An end of 7:00 before the begin of 8:30 is refused: a toast appears, the end row shows
        // the not-enabled text, and the scheduler still reports no end time.
        pickTime(R.id.layout_setendtime, 7, 0);
        assertEquals(settings.getString(R.string.time_Setwrong), ShadowToast.getTextOfLatestToast());
        assertEquals(settings.getString(R.string.time_Unenabled), text(R.id.setendtime_summary));
        assertEquals(settings.getString(R.string.time_Unset), PlayPeriodScheduler.getEndTimeText(settings));

        pickTime(R.id.layout_setendtime, 17, 45);
        // Hours are shown without a leading zero, so the begin time reads 8:30 while the end reads
        // 17:45.
        assertEquals("17:45", text(R.id.setendtime_summary));
        assertEquals("8:30", PlayPeriodScheduler.getBeginTimeText(settings));
        assertEquals("17:45", PlayPeriodScheduler.getEndTimeText(settings));
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        // With both times valid, two alarms are scheduled.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        // The repeat row starts the day picker with the current mask, 127. The result is passed
        // back by hand because the two activities are not linked in the test.
        click(R.id.layout_setrepeat);
        Intent asked = shadowOf(settings).peekNextStartedActivity();
        assertEquals(127, asked.getIntExtra("RepeatDaysSet", -1));
        host.follow();
        SetRepeat repeat = (SetRepeat) host.top();
        repeat.findViewById(R.id.layout_saturday).performClick();
        repeat.findViewById(R.id.layout_sunday).performClick();
        repeat.findViewById(R.id.repeat_ok).performClick();
        shadowOf(settings).receiveResult(asked, shadowOf(repeat).getResultCode(), shadowOf(repeat).getResultIntent());
        // Clicking Saturday and Sunday in the picker turns 127 into 31. The summary shows this as
        // work days and the mask is also written to the preference file.
        assertEquals(31, PlayPeriodScheduler.getRepeatDays(settings).getDays());
        assertEquals("Work days", text(R.id.setrepeat_summary));
        assertEquals(31, prefs.getInt("RepeatDaysSet", -1));
    }

    @Test
    public void aboutOpensTheAboutScreen() throws Exception {
        click(R.id.layout_aboutme);
        host.follow();
        assertTrue(host.top() instanceof TtsAbout);
    }

    @Test
    public void theRecommendationRowOpensTheWall() {
        click(R.id.layout_recommend);
        assertEquals(settings.getString(R.string.find_good_app), text(R.id.recommend_summary));
        // The row sets its summary text and writes exactly one log entry under the tag the
        // recommend code uses.
        assertEquals(1, ShadowLog.getLogsForTag("RecommendSDK").size());
    }

    @Test
    public void theVolumeBarFollowsAChangeMadeWhileTheTabWasHidden() {
        AudioManager audio = (AudioManager) settings.getSystemService(Context.AUDIO_SERVICE);
        // Switching to tab 0 hides the settings tab while the volume changes to 10. Coming back
        // must show 10 on the bar, not the 6 set in setUp.
        config.getTabHost().setCurrentTab(0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        config.getTabHost().setCurrentTab(1);
        SeekBar bar = settings.findViewById(R.id.seekbar_customvolume);
        assertEquals(10, bar.getProgress());
        slide(bar, 3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aBeginAfterTheEndIsRefusedAnEqualOneKeptAndTheSwitchClearsTheSchedule() throws Exception {
        click(R.id.layout_setplaysegment);
        // The end time is set first, so the begin time of 12:01 picked next is compared against an
        // end of 12:00 and refused.
        pickTime(R.id.layout_setendtime, 12, 0);
        pickTime(R.id.layout_setbegintime, 12, 1);
        assertEquals(settings.getString(R.string.time_Unenabled), text(R.id.setbegintime_summary));
        assertEquals("12:00", text(R.id.setendtime_summary));
        // A begin equal to the end is accepted and sets the begin-time flag.
        pickTime(R.id.layout_setbegintime, 12, 0);
        assertEquals("12:00", PlayPeriodScheduler.getBeginTimeText(settings));
        assertTrue(prefs.getBoolean("BeginTimeSet", false));

        click(R.id.layout_setrepeat);
        Intent asked = shadowOf(settings).peekNextStartedActivity();
        // A cancelled result from the day picker leaves the mask at 127.
        shadowOf(settings).receiveResult(asked, Activity.RESULT_CANCELED, new Intent());
        assertEquals(127, PlayPeriodScheduler.getRepeatDays(settings).getDays());

        // Turning the switch off again hides the time rows and sets the stored period setting back
        // to 0.
        click(R.id.layout_setplaysegment);
        assertEquals(View.GONE, settings.findViewById(R.id.layout_setendtime).getVisibility());
        assertEquals(0, settings.getSharedPreferences("PlayPeriod.config", 0).getInt("SegmentallySetting", 1));
    }

    @Test
    public void savedSettingsComeBackWhenTheScreenOpensAgain() throws Exception {
        slide(settings.findViewById(R.id.seekbar_customtone), 9);
        click(R.id.image_male);
        click(R.id.layout_setoffmode);
        click(R.id.layout_setplaysegment);
        // A fresh open of the screen must rebuild the tone slider, voice image, set-off mode and
        // play-period switch from what was saved.
        TtsConfigMain again = (TtsConfigMain) tab(Screens.open(host, 1), "TtsConfig");
        assertEquals(9, ((SeekBar) again.findViewById(R.id.seekbar_customtone)).getProgress());
        assertEquals(R.drawable.male_on, image(again.findViewById(R.id.image_male)));
        assertEquals(R.drawable.off, image(again.findViewById(R.id.checkbox_setoffmode)));
        assertEquals(R.drawable.on, image(again.findViewById(R.id.checkbox_setplaysegment)));
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_setbegintime).getVisibility());
    }
}
