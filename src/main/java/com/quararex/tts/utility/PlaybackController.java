package com.quararex.tts.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quararex.tts.service.TtsService;

/**
 * The welcome screen's play switch. Off writes PeriodSetting -1, which PlayPeriodScheduler reads
 * to refuse every speak, and stops the service; on lifts that block and starts the service.
 */
public final class PlaybackController {
    public static void start(Context context) {
        setPeriodSetting(context, 1);
        context.startService(new Intent(context, TtsService.class));
    }

    public static void stop(Context context) {
        setPeriodSetting(context, -1);
        context.stopService(new Intent(context, TtsService.class));
    }

    private static void setPeriodSetting(Context context, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PlayPeriod.config", Context.MODE_PRIVATE).edit();
        editor.putInt("PeriodSetting", value);
        editor.commit();
    }
}
