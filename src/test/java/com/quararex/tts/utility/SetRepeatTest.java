/*
 * Robolectric tests cover SetRepeat, which opens with a day mask in the "RepeatDaysSet" extra and
 * toggles a day's bit on each click. OK returns the mask under "RepeatDays" with RESULT_FIRST_USER
 * and finishes the screen, while cancel returns RESULT_CANCELED without it.
 */
package com.quararex.tts.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quararex.tts.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SetRepeatTest {
    /**
     * Builds the activity through setup() with the starting mask.
     */
    private SetRepeat open(int days) {
        Intent intent = new Intent().putExtra("RepeatDaysSet", days);
        return Robolectric.buildActivity(SetRepeat.class, intent).setup().get();
    }

    @Test
    public void choosingDaysReturnsTheMaskToTheCaller() {
        // Starting from 31 (Monday to Friday), clicking Monday clears 1 and clicking Sunday adds
        // 64, which gives 94 = 2|4|8|16|64.
        SetRepeat repeat = open(31);
        repeat.findViewById(R.id.layout_monday).performClick();
        repeat.findViewById(R.id.layout_sunday).performClick();
        repeat.findViewById(R.id.repeat_ok).performClick();

        ShadowActivity shadow = shadowOf(repeat);
        assertEquals(Activity.RESULT_FIRST_USER, shadow.getResultCode());
        assertEquals(2 | 4 | 8 | 16 | 64, shadow.getResultIntent().getIntExtra("RepeatDays", -1));
        assertEquals(true, repeat.isFinishing());
    }

    @Test
    public void cancelReturnsNoMask() {
        SetRepeat repeat = open(127);
        // Friday is changed before cancelling, so the missing extra shows that cancel drops the
        // edit.
        repeat.findViewById(R.id.layout_friday).performClick();
        repeat.findViewById(R.id.repeat_cancel).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(repeat).getResultCode());
        assertEquals(false, shadowOf(repeat).getResultIntent().hasExtra("RepeatDays"));
    }
}
