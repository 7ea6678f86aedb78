/*
 * Binder interface through which clients submit TtsTask requests, stop, pause or resume them, and
 * adjust speed, pitch, tone, timbre and echo. Each call returns an int and may throw
 * RemoteException across the process boundary.
 */
package com.quararex.tts.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface ITtsService extends IInterface {
	TtsTask getCurrentTask() throws RemoteException;
	int speak(TtsTask task) throws RemoteException;
	int stop(String caller) throws RemoteException;
	int togglePause(String text, boolean ringChannel) throws RemoteException;
	int activate() throws RemoteException;
	int setEchoVolume(float volume) throws RemoteException;
	int setSpeed(float speed) throws RemoteException;
	int setPitch(int mode) throws RemoteException;
	int setTone(float tone) throws RemoteException;
	int setEchoDecay(float decay) throws RemoteException;
	int setTimbre(int first, int second) throws RemoteException;
	int setEchoDelay(float delay) throws RemoteException;
	int pause() throws RemoteException;
	/**
	 * TtsService calls this through its stub when the device lies screen-down.
	 */
	int stopAll() throws RemoteException;
	int resume() throws RemoteException;
	/**
	 * stopAudio calls this with the caller "phone".
	 */
	int removeCaller(String caller) throws RemoteException;
	int setText(String status) throws RemoteException;
}
