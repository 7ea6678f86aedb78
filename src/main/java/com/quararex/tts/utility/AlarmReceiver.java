/*
 * Forwards the segmented-play alarm broadcast, with its label and period index, to
 * PlayPeriodScheduler.schedulePeriod; other actions are ignored.
 */
package com.quararex.tts.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    private final String labelKey = "Label";
    private final String actionName = "com.quararex.tts.segmentallyplay";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (actionName.equals(intent.getAction())) {
            String label = intent.getStringExtra(labelKey);
            // A missing index defaults to period 0.
            int index = intent.getIntExtra("PeriodIndex", 0);
            PlayPeriodScheduler.schedulePeriod(context, index, label);
        }
    }
}
