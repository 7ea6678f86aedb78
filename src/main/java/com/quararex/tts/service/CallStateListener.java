package com.quararex.tts.service;

import android.os.RemoteException;
import android.telephony.PhoneStateListener;

final public class CallStateListener extends PhoneStateListener
{
    final TtsService service;

    public CallStateListener(TtsService paramTtsService)
    {
        this.service = paramTtsService;
    }

    @Override
    public final void onCallStateChanged(int paramInt, String paramString)
    {
        switch (paramInt)
        {
        case 0:
            if (this.service.remote != null)
            {
                try
                {
                    this.service.stopAudio();
                    this.service.remote.resume();
                }
                catch (Exception localException)
                {
                    localException.printStackTrace();
                }
            }
            break;
        case 1:
            this.service.status = TtsConstants.stoppedByPhoneStatus;
            if (this.service.remote != null)
            {
                try
                {
                    this.service.remote.setText(TtsConstants.stoppedByPhoneStatus);
                    this.service.remote.pause();
                }
                catch (RemoteException localRemoteException)
                {
                    localRemoteException.printStackTrace();
                }
            }
            break;
        case 2:
            if (this.service.remote != null)
            {
                try
                {
                    this.service.stopAudio();
                    this.service.remote.pause();
                }
                catch (RemoteException localRemoteException1)
                {
                    localRemoteException1.printStackTrace();
                }
            }
            break;
        default:
            break;
        }
        super.onCallStateChanged(paramInt, paramString);
    }
}
