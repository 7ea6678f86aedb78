/*
 * Dispatches three kinds of broadcast for the service. A set-off toggle controls whether speaking
 * registers the accelerometer listener. Screen on and off events start an assistant service. Media
 * mounts rerun file installation on a new thread.
 */
package com.quararex.tts.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SystemEventReceiver extends BroadcastReceiver
{
    final TtsService service;

    SystemEventReceiver(TtsService service)
    {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("com.quararex.tts.setoff"))
        {
            // A missing SetOff extra turns the mode on.
            this.service.setOffEnabled = intent.getBooleanExtra("SetOff", true);
            String message = "mSetOffMode: " + this.service.setOffEnabled;
        }
        else if ((intent.getAction().equals("android.intent.action.SCREEN_ON")) || (intent.getAction().equals("android.intent.action.SCREEN_OFF")))
        {
            Intent assistantIntent = new Intent();
            // Both screen-on and screen-off start the same explicitly named service component.
            assistantIntent.setClassName("com.quararex.speech.assitant", "com.quararex.tts.assistant.SmsService");
            context.startService(assistantIntent);
        }
        else if (intent.getAction().equals("android.intent.action.MEDIA_MOUNTED"))
        {
            // installFiles runs on a separate thread rather than inside onReceive.
            new MediaMountThread(this).start();
        }
    }
}
