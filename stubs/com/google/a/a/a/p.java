/*
 * Stand-in for the obfuscated analytics tracker (activity start/stop reporting) that the app calls.
 * The analytics service is not rebuilt: this is a plain no-op.
 */
package com.google.a.a.a;

import android.app.Activity;
import android.content.Context;

public final class p {
	private static final p INSTANCE = new p();

	public static p a(Context context) {
		return INSTANCE;
	}

	/** Activity started: reports nothing. */
	public void a(Activity activity) {
	}

	/** Activity stopped: reports nothing. */
	public void a() {
	}
}
