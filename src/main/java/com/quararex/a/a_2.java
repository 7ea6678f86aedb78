package com.quararex.a;

import android.os.Handler;

/**
 * The library's set-up. (It cannot be named a: a class a beside the package a.a cannot exist.)
 */
public final class a_2 {
	private static final a_2 instance = new a_2();

	/** Set up by b() on the thread that sets the library up; a.a.e hands UI callbacks to it. */
	public Handler handler;

	private a_2() {
	}

	public static a_2 a() {
		return instance;
	}

	/** Sets the library up on the calling (UI) thread. */
	public void b() {
		handler = new Handler();
	}
}
