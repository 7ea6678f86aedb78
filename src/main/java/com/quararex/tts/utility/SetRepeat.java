/*
 * Activity that lets the user pick the weekdays of a repeat, held as a seven-bit mask. The
 * starting mask comes from the launching intent's RepeatDaysSet extra. It is unpacked into
 * dayChecked, with Monday at bit 0 and Sunday at bit 6. Tapping a day row flips that day's entry
 * and its on/off image. OK packs the entries back into a mask and returns it in the RepeatDays
 * extra with RESULT_FIRST_USER; Cancel returns RESULT_CANCELED.
 */
package com.quararex.tts.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quararex.tts.service.R;

public class SetRepeat extends Activity implements OnClickListener {

    private final int ONE = 1;
    private final int ZERO = 0;

    private final String repeatDaysKey = "RepeatDaysSet";

    /**
     * 127 is binary 1111111, so bits 0 to 6 are all set and every day starts selected.
     */
    private int repeatDays = 127; // reserve highest bit, only use 0-6 bit

    private LinearLayout mondayLayout = null;
    private ImageView mondayCheckbox = null;

    private LinearLayout tuesdayLayout = null;
    private ImageView tuesdayCheckbox = null;

    private LinearLayout wednesdayLayout = null;
    private ImageView wednesdayCheckbox = null;

    private LinearLayout thursdayLayout = null;
    private ImageView thursdayCheckbox = null;

    private LinearLayout fridayLayout = null;
    private ImageView fridayCheckbox = null;

    private LinearLayout saturdayLayout = null;
    private ImageView saturdayCheckbox = null;

    private LinearLayout sundayLayout = null;
    private ImageView sundayCheckbox = null;

    private Button okButton = null;
    private Button cancelButton = null;

    /**
     * Shows the on or off drawable for a day's current state.
     */
    private static void setCheckImage(ImageView imageView, boolean isOn) {
        if (isOn) {
            imageView.setImageResource(R.drawable.on);
        } else {
            imageView.setImageResource(R.drawable.off);
        }
    }

    /**
     * Tests bit n of v. Example: v = 21 (binary 10101) and n = 2 give (21 >> 2) & 1 = 5 & 1 = 1,
     * so true; n = 1 gives 10 & 1 = 0, so false.
     */
    private static boolean isBitSet(int v, int n) {
        int t = (v >> n) & 0x01;

        if (t != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Current selection, index 0 for Monday to 6 for Sunday, matching the mask's bit positions.
     * onCreate fills it and onClick flips it.
     */
    boolean[] dayChecked = new boolean[7];

    @Override
    public void onClick(View view) {
        if (view == mondayLayout) {
            dayChecked[0] = ! dayChecked[0];
            setCheckImage(mondayCheckbox, dayChecked[0]);
        }

        if (view == tuesdayLayout) {
            dayChecked[1] = ! dayChecked[1];
            setCheckImage(tuesdayCheckbox, dayChecked[1]);
        }

        if (view == wednesdayLayout) {
            dayChecked[2] = ! dayChecked[2];
            setCheckImage(wednesdayCheckbox, dayChecked[2]);
        }

        if (view == thursdayLayout) {
            dayChecked[3] = ! dayChecked[3];
            setCheckImage(thursdayCheckbox, dayChecked[3]);
        }

        if (view == fridayLayout) {
            dayChecked[4] = ! dayChecked[4];
            setCheckImage(fridayCheckbox, dayChecked[4]);
        }

        if (view == saturdayLayout) {
            dayChecked[5] = ! dayChecked[5];
            setCheckImage(saturdayCheckbox, dayChecked[5]);
        }

        if (view == sundayLayout) {
            dayChecked[6] = ! dayChecked[6];
            setCheckImage(sundayCheckbox, dayChecked[6]);
        }

        if (view == okButton) {
            // Bits 7 and above stay clear. Example: Monday, Wednesday and Friday checked give 1 +
            // 4 + 16 = 21.
            int result = 0;

            for (int i = 0 ; i < 7; i++) {
                if (dayChecked[i]) {
                    result |= (ONE << i);
                } else {
                    result &= ~(ONE << i);
                }
            }

            Intent intent = new Intent();
            intent.putExtra("RepeatDays", result);
            // RESULT_FIRST_USER, not RESULT_OK, marks a confirmed choice, so the caller must test
            // for this code.
            setResult(RESULT_FIRST_USER, intent);
            finish();
        }

        if (view == cancelButton) {
            Intent intent = new Intent();
            // This intent carries no RepeatDays extra.
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.layout_repeat);

        Intent intent = getIntent();
        // A missing extra gives 127, meaning all days; bits above 6 in the extra are ignored
        // because only bits 0 to 6 are read.
        repeatDays = intent.getIntExtra(repeatDaysKey, 127);

        mondayLayout = (LinearLayout)findViewById(R.id.layout_monday);
        mondayCheckbox = (ImageView)findViewById(R.id.checkbox_monday);
        dayChecked[0] = isBitSet(repeatDays, 0);
        setCheckImage(mondayCheckbox, dayChecked[0]);
        mondayLayout.setOnClickListener(this);

        tuesdayLayout = (LinearLayout)findViewById(R.id.layout_tuesday);
        tuesdayCheckbox = (ImageView)findViewById(R.id.checkbox_tuesday);
        dayChecked[1] = isBitSet(repeatDays, 1);
        setCheckImage(tuesdayCheckbox, dayChecked[1]);
        tuesdayLayout.setOnClickListener(this);

        wednesdayLayout = (LinearLayout)findViewById(R.id.layout_wednesday);
        wednesdayCheckbox = (ImageView)findViewById(R.id.checkbox_wednesday);
        dayChecked[2] = isBitSet(repeatDays, 2);
        setCheckImage(wednesdayCheckbox, dayChecked[2]);
        wednesdayLayout.setOnClickListener(this);

        thursdayLayout = (LinearLayout)findViewById(R.id.layout_thusday);
        thursdayCheckbox = (ImageView)findViewById(R.id.checkbox_thusday);
        dayChecked[3] = isBitSet(repeatDays, 3);
        setCheckImage(thursdayCheckbox, dayChecked[3]);
        thursdayLayout.setOnClickListener(this);

        fridayLayout = (LinearLayout)findViewById(R.id.layout_friday);
        fridayCheckbox = (ImageView)findViewById(R.id.checkbox_friday);
        dayChecked[4] = isBitSet(repeatDays, 4);
        setCheckImage(fridayCheckbox, dayChecked[4]);
        fridayLayout.setOnClickListener(this);

        saturdayLayout = (LinearLayout)findViewById(R.id.layout_saturday);
        saturdayCheckbox = (ImageView)findViewById(R.id.checkbox_saturday);
        dayChecked[5] = isBitSet(repeatDays, 5);
        setCheckImage(saturdayCheckbox, dayChecked[5]);
        saturdayLayout.setOnClickListener(this);

        sundayLayout = (LinearLayout)findViewById(R.id.layout_sunday);
        sundayCheckbox = (ImageView)findViewById(R.id.checkbox_sunday);
        dayChecked[6] = isBitSet(repeatDays, 6);
        setCheckImage(sundayCheckbox, dayChecked[6]);
        sundayLayout.setOnClickListener(this);

        okButton = (Button)findViewById(R.id.repeat_ok);
        okButton.setOnClickListener(this);

        cancelButton = (Button)findViewById(R.id.repeat_cancel);
        cancelButton.setOnClickListener(this);
    }
}
