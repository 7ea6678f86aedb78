package com.quararex.update;

import android.content.Context;
import android.content.Intent;

/**
 * Asks for the app's update check, which BroadCastReceiver runs at most once a day.
 */
public final class UpdateChecker {
    private final Context context;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public void check() {
        context.sendBroadcast(new Intent().setAction("com.quararex.ttsservice.update"));
    }
}
