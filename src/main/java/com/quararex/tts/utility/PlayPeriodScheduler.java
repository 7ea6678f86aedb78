/*
 * Stores play periods, each a begin and end time of day plus a weekday bit mask, in a PlayPeriod
 * table of a private SQLite database. It turns them into wake-up broadcast alarms and into a check
 * of whether playback is allowed now. schedulePeriod and rescheduleAll read rows, compute each
 * firing time with nextAlarmTime, which defers to RepeatDays.daysUntilNext for the weekday shift,
 * and register it through setAlarm. isWithinPlayPeriod reads two SharedPreferences flags before it
 * scans the table, and the text and mask getters read only the first row. Each database method
 * creates the table if absent, so no call has to come first.
 */
package com.quararex.tts.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quararex.tts.service.R;

import java.util.Calendar;

public final class PlayPeriodScheduler {

    /**
     * Builds the next wall-clock instant for hour:minute. It starts today if that minute is still
     * ahead and tomorrow otherwise, then pushes forward to the first day the mask allows. A time
     * equal to the current minute counts as passed, so asking for 08:30 while the clock reads
     * 08:30 gives tomorrow. Example: now Thursday 10:00, target 08:30, mask 96 (Saturday and
     * Sunday bits): the candidate is Friday 08:30, daysUntilNext gives 1, and the result is
     * Saturday 08:30.
     */
    private static long nextAlarmTime(int hour, int minute, RepeatDays repeatDays) {
        Calendar alarmCalendar = Calendar.getInstance();
        alarmCalendar.setTimeInMillis(System.currentTimeMillis());
        int currentHour = alarmCalendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = alarmCalendar.get(Calendar.MINUTE);

        if (hour < currentHour || (hour == currentHour && minute <= currentMinute)) {
            // If the alarm time is passed, set the alarm to tomorrow
            alarmCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        alarmCalendar.set(Calendar.HOUR_OF_DAY, hour);
        alarmCalendar.set(Calendar.MINUTE, minute);
        // Zeroing seconds and milliseconds makes the alarm fire at the start of the minute, not at
        // the current second's offset within it.
        alarmCalendar.set(Calendar.SECOND, 0);
        alarmCalendar.set(Calendar.MILLISECOND, 0);

        // A mask of 0 makes daysUntilNext return -1, so the candidate stands as a one-shot time. A
        // nonzero mask with none of the seven low bits set gives 7, a week later.
        int daysUntilNext = repeatDays.daysUntilNext(alarmCalendar);
        if (daysUntilNext > 0) {
            alarmCalendar.add(Calendar.DAY_OF_WEEK, daysUntilNext);
        }

        return alarmCalendar.getTimeInMillis();
    }
    
    /**
     * commit writes synchronously. With 0 stored, isWithinPlayPeriod returns true without reading
     * the database, unless PeriodSetting is -1.
     */
    public static void clearSegmentallySetting(Context context) {
        SharedPreferences sp = context.getSharedPreferences("PlayPeriod.config", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt("SegmentallySetting", 0);
        e.commit();
    }
    
    /**
     * Sets one alarm for the row whose PeriodIndex matches. If no row matches, the times and the
     * mask all stay 0, so the alarm is set for the next 00:00 as a one-shot.
     */
    public static void schedulePeriod(Context context, int periodIndex, String label) {
        SQLiteDatabase db = null;
        int beginHour = 0, beginMinute = 0;
        int endHour = 0, endMinute = 0;
        int repeatInt = 0;
        RepeatDays repeatDays;
        synchronized (TtsGlobals.dbLock) {
            db = context.openOrCreateDatabase("TingtingTimeController.db", Context.MODE_PRIVATE, null);
            
            try {
                // Creating the table when absent lets a fresh install query an empty table instead
                // of failing; any exception from this statement is swallowed.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + "PlayPeriod" + " (PeriodIndex" + " INTEGER PRIMARY KEY,BeginHour" + " INTEGER,BeginMinute" + " INTEGER,EndHour" + " INTEGER,EndMinute" + " INTEGER,RepeatDays" + " INTEGER" + ")");
            } catch (Exception e) {
                ;
            }
            // if this table does not exist, it will be created.
            
            Cursor c = db.rawQuery("SELECT * FROM PlayPeriod", null);
            // PeriodIndex is the primary key, so at most one row can match and the loop stops
            // there.
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                if (c.getInt(c.getColumnIndex("PeriodIndex")) != periodIndex) {
                    continue;
                } else {
                    beginHour = c.getInt(c.getColumnIndex("BeginHour"));
                    beginMinute = c.getInt(c.getColumnIndex("BeginMinute"));
                    endHour = c.getInt(c.getColumnIndex("EndHour"));
                    endMinute = c.getInt(c.getColumnIndex("EndMinute"));
                    repeatInt = c.getInt(c.getColumnIndex("RepeatDays"));
                    break;
                }
            }
            c.close();
            
            repeatDays = new RepeatDays(repeatInt);
            // set the next alarm; any label other than "begin" uses the end time
            long alarmTime = label.equals("begin") ? nextAlarmTime(beginHour, beginMinute, repeatDays)
                    : nextAlarmTime(endHour, endMinute, repeatDays);
            setAlarm(context, label, periodIndex, alarmTime);
            
            if (db != null) {
                db.close();
            }
        }
    }
    
    /**
     * The request code is the period index with a label digit appended: period 3 gives 30 for
     * begin and 31 for end, so one period's two alarms use separate PendingIntents. Any other
     * label keeps the bare index, 3. FLAG_CANCEL_CURRENT cancels an existing broadcast with the
     * same request code and action, so scheduling again replaces that alarm instead of adding a
     * second one.
     */
    private static void setAlarm(Context context, String label, int periodIndex, long alarmTime) {
        String requestCodeText = String.valueOf(periodIndex);
        if (label.equals("begin")) {
            requestCodeText = requestCodeText + "0";
        }
        else if (label.equals("end")) {
            requestCodeText = requestCodeText + "1";
        }
        int requestCode = Integer.parseInt(requestCodeText);
        
        AlarmManager alarmManager = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
        Intent alarmIntent = new Intent();
        alarmIntent.setAction("com.quararex.tts.segmentallyplay");
        alarmIntent.putExtra("Label", label);
        alarmIntent.putExtra("PeriodIndex", periodIndex);
        // RTC_WAKEUP reads alarmTime as wall-clock milliseconds and wakes the device if it is
        // asleep when the alarm is due.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }
    
    /**
     * Compares two times of day. Equal times count as at-or-after, so (9,30,9,30) is true and
     * (9,29,9,30) is false.
     */
    public static boolean isTimeAtOrAfter(int h1, int m1, int h2, int m2) {
        return (h1 > h2) || (h1 == h2 && m1 >= m2);
    }
    
    /**
     * Re-registers both the begin and the end alarm of every stored period. It uses the same
     * request codes as schedulePeriod, so existing alarms are replaced, not duplicated. An empty
     * table sets no alarms.
     */
    public static void rescheduleAll(Context context) {
        SQLiteDatabase db = null;
        synchronized (TtsGlobals.dbLock) {
            db = context.openOrCreateDatabase("TingtingTimeController.db", Context.MODE_PRIVATE, null);
            
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + "PlayPeriod" + " (PeriodIndex" + " INTEGER PRIMARY KEY,BeginHour" + " INTEGER,BeginMinute" + " INTEGER,EndHour" + " INTEGER,EndMinute" + " INTEGER,RepeatDays" + " INTEGER" + ")");
            } catch (Exception e) {
                ;
            }
            // if this table does not exist, it will be created.
            
            Cursor c = db.rawQuery("SELECT * FROM PlayPeriod", null);
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                int periodIndex = c.getInt(c.getColumnIndex("PeriodIndex"));
                int beginHour = c.getInt(c.getColumnIndex("BeginHour"));
                int beginMinute = c.getInt(c.getColumnIndex("BeginMinute"));
                int endHour = c.getInt(c.getColumnIndex("EndHour"));
                int endMinute = c.getInt(c.getColumnIndex("EndMinute"));
                int repeatDays = c.getInt(c.getColumnIndex("RepeatDays"));
                RepeatDays rd = new RepeatDays(repeatDays);
                
                long beginTime = nextAlarmTime(beginHour, beginMinute, rd);
                long endTime = nextAlarmTime(endHour, endMinute, rd);
                setAlarm(context, "begin", periodIndex, beginTime);
                setAlarm(context, "end", periodIndex, endTime);
            }
            c.close();
            db.close();
        }
    }
    
    /**
     * A PeriodSetting of -1 (default 1) blocks playback outright. A SegmentallySetting of 0, its
     * default, allows it without touching the database. Otherwise the result is true when any row
     * covers the current time and weekday, or when the table is empty.
     */
    public static boolean isWithinPlayPeriod(Context context) {
        SharedPreferences sp = context.getSharedPreferences("PlayPeriod.config", Context.MODE_PRIVATE);
        if (sp.getInt("PeriodSetting", 1) == -1)
            return false;
        if (sp.getInt("SegmentallySetting", 0) == 0)
            return true;
        
        SQLiteDatabase db = null;
        synchronized (TtsGlobals.dbLock) {
            db = context.openOrCreateDatabase("TingtingTimeController.db", Context.MODE_PRIVATE, null);
            
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + "PlayPeriod" + " (PeriodIndex" + " INTEGER PRIMARY KEY,BeginHour" + " INTEGER,BeginMinute" + " INTEGER,EndHour" + " INTEGER,EndMinute" + " INTEGER,RepeatDays" + " INTEGER" + ")");
            } catch (Exception e) {
                ;
            }
            // if this table does not exist, it will be created.
            
            Cursor c = db.rawQuery("SELECT * FROM PlayPeriod", null);
            int beginHour;
            int beginMinute;
            int endHour;
            int endMinute;
            int repeatDays;
            boolean withinPeriod = false;
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                beginHour = c.getInt(c.getColumnIndex("BeginHour"));
                beginMinute = c.getInt(c.getColumnIndex("BeginMinute"));
                endHour = c.getInt(c.getColumnIndex("EndHour"));
                endMinute = c.getInt(c.getColumnIndex("EndMinute"));
                repeatDays = c.getInt(c.getColumnIndex("RepeatDays"));
                
                boolean canPlay = false;
                RepeatDays rd = new RepeatDays(0);
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(System.currentTimeMillis());
                // Calendar numbers Sunday 1 to Saturday 7. Subtracting 2 and mapping Sunday's -1
                // to 6 gives the mask's bit index, Monday 0 to Sunday 6.
                int dayOfWeek = now.get(Calendar.DAY_OF_WEEK) - 2;
                int hourOfDay = now.get(Calendar.HOUR_OF_DAY);
                int minuteOfDay = now.get(Calendar.MINUTE);
                if (dayOfWeek < 0)
                    dayOfWeek = 6;
                // rd now holds only today's bit, so the AND with the row's mask below tests
                // whether today is one of the row's days.
                rd.addDay(dayOfWeek);
                
                // Begin is inclusive and end exclusive: for a 09:00 to 12:00 row, 09:00 and 11:59
                // are inside and 12:00 is not. Example: Sunday 10:15 with mask 96 gives rd 64, and
                // 64 & 96 is nonzero, so playback is allowed.
                if (isTimeAtOrAfter(hourOfDay, minuteOfDay, beginHour, beginMinute)) {
                    boolean isTimeInPeriod;
                    if (hourOfDay < endHour)
                        isTimeInPeriod = true;
                    else if (hourOfDay == endHour && minuteOfDay < endMinute)
                        isTimeInPeriod = true;
                    else
                        isTimeInPeriod = false;
                    boolean isDayInPeriod;
                    // A period with no repeat days is a one-shot one: its alarms fire at its next
                    // times, so any day matches.
                    if (isTimeInPeriod)
                        isDayInPeriod = repeatDays == 0 || (rd.getDays() & repeatDays) != 0;
                    else
                        isDayInPeriod = false;
                    canPlay = isDayInPeriod;
                }
                if (canPlay) {
                    withinPeriod = true;
                    break;
                }
            }
            // An empty table imposes no limit, so playback is allowed.
            if (c.getCount() == 0)
                withinPeriod = true;
            c.close();
            db.close();
            return withinPeriod;
        }
    }
    
    /**
     * Formats the begin time of the first row the query returns as H:MM, whatever that row's
     * PeriodIndex. Only the minute is padded: 7 and 5 give "7:05", 14 and 30 give "14:30". With no
     * rows it returns the time_Unset string.
     */
    public static String getBeginTimeText(Context context) {
        SQLiteDatabase db = null;
        synchronized (TtsGlobals.dbLock) {
            db = context.openOrCreateDatabase("TingtingTimeController.db", Context.MODE_PRIVATE, null);
            
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + "PlayPeriod" + " (PeriodIndex" + " INTEGER PRIMARY KEY,BeginHour" + " INTEGER,BeginMinute" + " INTEGER,EndHour" + " INTEGER,EndMinute" + " INTEGER,RepeatDays" + " INTEGER" + ")");
            } catch (Exception e) {
                ;
            }
            // if this table does not exist, it will be created.
            
            Cursor c = db.rawQuery("SELECT * FROM PlayPeriod", null);
            String beginTime = "";
            if (c.getCount() == 0) {
                beginTime = context.getResources().getString(R.string.time_Unset);
            }
            else {
                c.moveToPosition(0);
                int beginHour = c.getInt(c.getColumnIndex("BeginHour"));
                int beginMinute = c.getInt(c.getColumnIndex("BeginMinute"));
                if (beginMinute < 10)
                    beginTime = beginHour + ":0" + beginMinute;
                else
                    beginTime = beginHour + ":" + beginMinute;
            }
            c.close();
            db.close();
            return beginTime;
        }
    }
    
    /**
     * Uses the same first-row rule and H:MM formatting as getBeginTimeText, applied to the end
     * time.
     */
    public static String getEndTimeText(Context context) {
        SQLiteDatabase db = null;
        synchronized (TtsGlobals.dbLock) {
            db = context.openOrCreateDatabase("TingtingTimeController.db", Context.MODE_PRIVATE, null);
            
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + "PlayPeriod" + " (PeriodIndex" + " INTEGER PRIMARY KEY,BeginHour" + " INTEGER,BeginMinute" + " INTEGER,EndHour" + " INTEGER,EndMinute" + " INTEGER,RepeatDays" + " INTEGER" + ")");
            } catch (Exception e) {
                ;
            }
            // if this table does not exist, it will be created.
            
            Cursor c = db.rawQuery("SELECT * FROM PlayPeriod", null);
            String endTime = "";
            if (c.getCount() == 0) {
                endTime = context.getResources().getString(R.string.time_Unset);
            }
            else {
                c.moveToPosition(0);
                int endHour = c.getInt(c.getColumnIndex("EndHour"));
                int endMinute = c.getInt(c.getColumnIndex("EndMinute"));
                if (endMinute < 10)
                    endTime = endHour + ":0" + endMinute;
                else
                    endTime = endHour + ":" + endMinute;
            }
            c.close();
            db.close();
            
            return endTime;
        }
    }
    
    /**
     * Returns the first row's mask. With no rows it returns 127, with all seven day bits set.
     */
    public static RepeatDays getRepeatDays(Context context) {
        RepeatDays rd = null;
        SQLiteDatabase db = null;
        synchronized (TtsGlobals.dbLock) {
            db = context.openOrCreateDatabase("TingtingTimeController.db", Context.MODE_PRIVATE, null);
            
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + "PlayPeriod" + " (PeriodIndex" + " INTEGER PRIMARY KEY,BeginHour" + " INTEGER,BeginMinute" + " INTEGER,EndHour" + " INTEGER,EndMinute" + " INTEGER,RepeatDays" + " INTEGER" + ")");
            } catch (Exception e) {
                ;
            }
            // if this table does not exist, it will be created.
            
            Cursor c = db.rawQuery("SELECT * FROM PlayPeriod", null);
            if (c.getCount() == 0) {
                rd = new RepeatDays(127);
            }
            else {
                c.moveToPosition(0);
                int repeatDays = c.getInt(c.getColumnIndex("RepeatDays"));
                rd = new RepeatDays(repeatDays);
            }
            c.close();
            db.close();
            
            return rd;
        }
    }
}
