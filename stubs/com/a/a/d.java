/*
 * Stand-in for an unidentified third-party setup call that MainActivity.onCreate makes.
 * Nothing is known of what it did, so this is a plain no-op.
 */
package com.a.a;

import android.app.Activity;

public final class d {
	public static void a(Activity activity) {
	}
}
