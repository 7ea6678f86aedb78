/*
 * Robolectric tests cover PlayPeriodScheduler, RepeatDays and AlarmReceiver by writing their
 * inputs directly: the PlayPeriod.config preferences and a single period row in
 * TingtingTimeController.db. Before each test the clock is set to Wednesday 10:00 UTC, so that day
 * bits and minute edges give fixed results. Repeat days are a bitmask from Monday = 1 to Sunday =
 * 64, so Wednesday is 4, work days 31 and weekend 96.
 */
package com.quararex.tts.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quararex.tts.utility")
public class PlayPeriodSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void wednesdayAtTen() {
        // Sets UTC as the default zone, so that the Calendars built here and those in the code
        // under test agree on the hour and day.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar now = Calendar.getInstance();
        now.clear();
        now.set(2026, Calendar.DECEMBER, 9, 10, 0); // a Wednesday
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
    }

    private void setPrefs(int periodSetting, int segmentally) {
        app.getSharedPreferences("PlayPeriod.config", Context.MODE_PRIVATE).edit()
                .putInt("PeriodSetting", periodSetting).putInt("SegmentallySetting", segmentally).commit();
    }

    /**
     * Always writes PeriodIndex 0 with INSERT OR REPLACE, so each call replaces the one stored
     * period.
     */
    private void storePeriod(int beginHour, int beginMinute, int endHour, int endMinute, int days) {
        SQLiteDatabase db = app.openOrCreateDatabase("TingtingTimeController.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS PlayPeriod (PeriodIndex INTEGER PRIMARY KEY,BeginHour INTEGER,"
                + "BeginMinute INTEGER,EndHour INTEGER,EndMinute INTEGER,RepeatDays INTEGER)");
        db.execSQL("INSERT OR REPLACE INTO PlayPeriod VALUES (0, ?, ?, ?, ?, ?)",
                new Object[] {beginHour, beginMinute, endHour, endMinute, days});
        db.close();
    }

    @Test
    public void playPeriodRules() {
        // With no preferences and no rows, play is allowed.
        assertTrue("no period set", PlayPeriodScheduler.isWithinPlayPeriod(app));
        setPrefs(1, 1);
        assertTrue("segmented play on, no rows", PlayPeriodScheduler.isWithinPlayPeriod(app));

        // 9:30 to 10:00 at 10:00 is refused, while 10:00 to 11:00 is allowed, so the begin minute
        // counts as inside and the end minute as outside.
        storePeriod(9, 30, 10, 0, 4);
        assertFalse("the end minute is outside", PlayPeriodScheduler.isWithinPlayPeriod(app));
        storePeriod(10, 0, 11, 0, 4);
        assertTrue("the begin minute is inside, Wednesday is bit 2", PlayPeriodScheduler.isWithinPlayPeriod(app));
        // 31 & ~4 = 27, which is Monday, Tuesday, Thursday and Friday, and leaves out Wednesday.
        storePeriod(10, 0, 11, 0, 31 & ~4);
        assertFalse("another day", PlayPeriodScheduler.isWithinPlayPeriod(app));
        storePeriod(10, 0, 11, 0, 0);
        assertTrue("a one-shot period, no repeat days", PlayPeriodScheduler.isWithinPlayPeriod(app));
        // Although 10:00 falls before the 11:00 end on a day in the mask, a begin later than the
        // end is refused.
        storePeriod(22, 0, 11, 0, 127);
        assertFalse("a period across midnight never matches", PlayPeriodScheduler.isWithinPlayPeriod(app));

        // With SegmentallySetting 0 play is allowed despite the refused row, but PeriodSetting -1
        // refuses it.
        setPrefs(1, 0);
        assertTrue("segmented play off", PlayPeriodScheduler.isWithinPlayPeriod(app));
        setPrefs(-1, 0);
        assertFalse("PeriodSetting -1 blocks", PlayPeriodScheduler.isWithinPlayPeriod(app));
    }

    @Test
    public void repeatDaysText() {
        assertEquals("Never", new RepeatDays(0).toDisplayText(app));
        assertEquals("Work days", new RepeatDays(31).toDisplayText(app));
        assertEquals("Weekend", new RepeatDays(96).toDisplayText(app));
        assertEquals("Every day", new RepeatDays(127).toDisplayText(app));
        // 1 | 4 | 64 is Monday, Wednesday and Sunday, listed in week order.
        assertEquals("Mon, Wed, Sun", new RepeatDays(1 | 4 | 64).toDisplayText(app));
        assertEquals("9:05", timeTextAfterStoring(9, 5));
    }

    /**
     * It asserts "Not set" before storing a row, so it can be used only once per test, before any
     * period exists.
     */
    private String timeTextAfterStoring(int hour, int minute) {
        assertEquals("Not set", PlayPeriodScheduler.getBeginTimeText(app));
        storePeriod(hour, minute, 18, 0, 127);
        return PlayPeriodScheduler.getBeginTimeText(app);
    }

    @Test
    public void theAlarmReArmsForTheNextAllowedDay() {
        // 32 is Saturday alone. Receiving the "end" alarm on Wednesday re-arms it for the coming
        // Saturday, 12 December, at the 17:30 end time, and the Label extra is kept.
        storePeriod(9, 0, 17, 30, 32); // Saturday only
        new AlarmReceiver().onReceive(app, new Intent("com.quararex.tts.segmentallyplay")
                .putExtra("Label", "end").putExtra("PeriodIndex", 0));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Calendar expected = Calendar.getInstance();
        expected.clear();
        expected.set(2026, Calendar.DECEMBER, 12, 17, 30);
        assertEquals(expected.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals("end", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("Label"));
    }
}
