/*
 * Wraps an int bit mask of weekdays, bit 0 for Monday through bit 6 for Sunday, as the Calendar
 * arithmetic in daysUntilNext shows. PlayPeriodScheduler builds one from each stored row to find
 * how many days to push an alarm forward. It also builds a one-bit mask of today with addDay and
 * tests membership with AND. toDisplayText turns the mask into a localized label.
 */
package com.quararex.tts.utility;

import android.content.Context;

import com.quararex.tts.service.R;

import java.util.Calendar;

public final class RepeatDays {
    private int days;

    public RepeatDays(int days) {
        this.days = days;
    }

    public final int getDays() {
        return days;
    }

    /**
     * Returns the offset, 0 to 6, from the calendar's weekday to the first set weekday, where the
     * calendar's own day counts as 0. Returns -1 when the mask is 0.
     */
    public final int daysUntilNext(Calendar alarmCalendar) {
        int daysUntilNext = -1;
        if (days != 0) {
            // stays 7 when none of the seven weekday bits is set
            daysUntilNext = 7;
            // Maps Calendar's Sunday 1 to Saturday 7 onto Monday 0 to Sunday 6: Friday gives
            // (6+5)%7 = 4 and Sunday gives (1+5)%7 = 6.
            int start = (alarmCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            for (int i = 0; i < 7; ++i) {
                int day = (start + i) % 7;
                if ((days & (1 << day)) > 0) {
                    daysUntilNext = i;
                    break;
                }
            }
        }
        return daysUntilNext;
    }

    /**
     * Masks 0, 31 (Monday to Friday), 96 (Saturday and Sunday) and 127 get fixed labels. Any other
     * mask lists the day names of its set bits from the choosed array, in bit order.
     */
    public final String toDisplayText(Context context) {
        String daysDisplayText = "";
        switch (days) {
        case 0:
            daysDisplayText = context.getText(R.string.never).toString();
            break;
        case 31:
            daysDisplayText = (context.getText(R.string.work_day)).toString();
            break;
        case 96:
            daysDisplayText = context.getText(R.string.weekend).toString();
            break;
        case 127:
            daysDisplayText = context.getText(R.string.every_day).toString();
            break;
        default:
            StringBuilder dayBuilder = new StringBuilder();
            // count is the number of set bits, so the separator goes between names but not after
            // the last one: mask 5 gives name 0, the separator, then name 2.
            int count = 0;
            int d = days;
            while (d > 0) {
                if ((d & 1) == 1) {
                    count++;
                }
                d = d >> 1;
            }
            
            // Initiate strings in the local language.
            String[] daysOfWeekStrings = context.getResources().getStringArray(R.array.choosed);
            
            for (int j = 0; j < 7; ++j) {
                if ((days & (1 << j)) != 0) {
                    dayBuilder.append(daysOfWeekStrings[j]);
                    count--;
                    if (count > 0) {
                        dayBuilder.append(context.getText(R.string.day_concat));
                    }
                }
            }
            daysDisplayText = dayBuilder.toString();
            break;
        }
        
        return daysDisplayText;
    }
    
    /**
     * Sets the bit for day; adding a day already present leaves the mask unchanged.
     */
    public final void addDay(int day)
    {
        days = days | (1 << day);
    }
}
