package com.quararex.tts.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SystemEventReceiver extends BroadcastReceiver
{
    final TtsService service;

    SystemEventReceiver(TtsService paramTtsService)
    {
        this.service = paramTtsService;
    }

    @Override
    public final void onReceive(Context paramContext, Intent paramIntent)
    {
        if (paramIntent.getAction().equals("com.quararex.tts.setoff"))
        {
            this.service.setOffEnabled = paramIntent.getBooleanExtra("SetOff", true);
            String message = "mSetOffMode: " + this.service.setOffEnabled;
        }
        else if ((paramIntent.getAction().equals("android.intent.action.SCREEN_ON")) || (paramIntent.getAction().equals("android.intent.action.SCREEN_OFF")))
        {
            Intent localIntent = new Intent();
            localIntent.setClassName("com.quararex.speech.assitant", "com.quararex.tts.assistant.SmsService");
            paramContext.startService(localIntent);
        }
        else if (paramIntent.getAction().equals("android.intent.action.MEDIA_MOUNTED"))
        {
            MediaMountThread localMediaMountThread = new MediaMountThread(this);
            localMediaMountThread.start();
        }
    }
}
