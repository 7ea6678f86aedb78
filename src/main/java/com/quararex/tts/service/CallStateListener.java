/*
 * Reacts to telephony call-state changes by driving the service's remote TTS interface. Speech is
 * paused when a call rings or is answered, and resumed when the phone returns to idle. Every
 * action is skipped while service.remote is null.
 */
package com.quararex.tts.service;

import android.os.RemoteException;
import android.telephony.PhoneStateListener;

final public class CallStateListener extends PhoneStateListener
{
    final TtsService service;

    public CallStateListener(TtsService service)
    {
        this.service = service;
    }

    @Override
    public final void onCallStateChanged(int state, String incomingNumber)
    {
        switch (state)
        {
        // State 0 is idle. stopAudio runs before resume, and any exception is caught and printed
        // so the listener keeps running.
        case 0:
            if (this.service.remote != null)
            {
                try
                {
                    this.service.stopAudio();
                    this.service.remote.resume();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            break;
        // State 1 is ringing. The status is recorded on the service even when remote is null; the
        // remote then gets the same status text before it pauses.
        case 1:
            this.service.status = TtsConstants.stoppedByPhoneStatus;
            if (this.service.remote != null)
            {
                try
                {
                    this.service.remote.setText(TtsConstants.stoppedByPhoneStatus);
                    this.service.remote.pause();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
            break;
        // State 2 is off-hook. Audio is stopped and speech paused without changing the status.
        case 2:
            if (this.service.remote != null)
            {
                try
                {
                    this.service.stopAudio();
                    this.service.remote.pause();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
            break;
        default:
            break;
        }
        super.onCallStateChanged(state, incomingNumber);
    }
}
