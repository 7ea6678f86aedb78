package com.quararex.tts.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface ITtsService extends IInterface {
	TtsTask getCurrentTask() throws RemoteException;
	int addTask(TtsTask task) throws RemoteException;
	int remove(String id) throws RemoteException;
	int putParam(String key, String value) throws RemoteException;
	int setMode(int mode) throws RemoteException;
	int setVolume(float volume) throws RemoteException;
	int setSpeed(float speed) throws RemoteException;
	int setPitch(float pitch) throws RemoteException;
	int setGain(float gain) throws RemoteException;
	int setRange(int from, int length) throws RemoteException;
	int setDelay(float delay) throws RemoteException;
	int getIndex() throws RemoteException;
	int stopAll() throws RemoteException;
	int getStatus() throws RemoteException;
	int getPosition() throws RemoteException;
	int removeCaller(String caller) throws RemoteException;
	int setText(String text) throws RemoteException;
}
