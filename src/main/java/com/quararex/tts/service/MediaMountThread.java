/*
 * Runs the service's file installation on its own thread when the receiver sees storage mounted.
 */
package com.quararex.tts.service;

/**
 * @see SystemEventReceiver
 */
final class MediaMountThread extends Thread
{
	final SystemEventReceiver receiver;

	MediaMountThread(final SystemEventReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		receiver.service.installFiles();
	}
}
