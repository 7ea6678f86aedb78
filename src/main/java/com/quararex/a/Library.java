package com.quararex.a;

import android.os.Handler;

/**
 * The library's set-up.
 */
public final class Library {
	private static final Library instance = new Library();

	/** Set up by init() on the thread that sets the library up; TaskManager hands UI callbacks to it. */
	public Handler handler;

	private Library() {
	}

	public static Library getInstance() {
		return instance;
	}

	/** Sets the library up on the calling (UI) thread. */
	public void init() {
		// new Handler() binds to the calling thread's Looper, so init() must run on a thread that
		// has one.
		handler = new Handler();
	}
}
