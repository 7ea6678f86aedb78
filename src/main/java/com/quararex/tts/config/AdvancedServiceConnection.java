/*
 * Binds TtsAdvanced to the TTS service. On connect, the binder is wrapped with
 * TtsServiceStub.asInterface and stored in activity.ttsService; on disconnect that field goes back
 * to null.
 */
package com.quararex.tts.config;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quararex.tts.service.TtsServiceStub;

final class AdvancedServiceConnection implements ServiceConnection {

	final TtsAdvanced activity;
	AdvancedServiceConnection(TtsAdvanced activity){
		this.activity = activity;
	}
	@Override
	public final void onServiceConnected(ComponentName name,
			IBinder service) {
		activity.ttsService = TtsServiceStub.asInterface(service);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Code that calls through ttsService must handle null while unbound.
		activity.ttsService = null;
	}

}
