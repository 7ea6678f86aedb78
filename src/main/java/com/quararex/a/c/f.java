package com.quararex.a.c;

import android.content.Context;

import com.quararex.a.a.b;

/**
 * An HTTP task that sends its parameters in the query of a GET to strUrl.
 */
public abstract class f extends e {
	public f(Context context, b objCallBack) {
		super(context, objCallBack);
		bPost = false;
	}
}
