/*
 * Base activity that asks for the password when one is set and the app has stayed in the
 * background longer than the lock delay. A static count of started activities rises in enforceLock
 * on every start and falls in recordBackground on every stop, and the background time is stamped
 * when the count reaches zero. isLocked compares that time with the delay preference.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PasswordLockActivity extends ShareActivity {

	/**
	 * Count of started activities, shared by every subclass instance.
	 */
	private static int activeCount = 0;
	private static long backgroundSince = 0;

	/**
	 * Long.MAX_VALUE makes now - backgroundSince negative, so isLocked counts as still inside
	 * the lock delay until recordBackground stamps a real time.
	 */
	public static void resetLockTimer() {
		backgroundSince = Long.MAX_VALUE;
	}

	public static void incrementActiveCount() {
		activeCount++;
	}

	/**
	 * The time is stamped only when the count falls to exactly zero and isLocked is false at
	 * that moment.
	 */
	public static void recordBackground() {
		if (--activeCount == 0 && !isLocked(MyMedicalApplication.getAppContext())) {
			backgroundSince = System.currentTimeMillis();
		}
	}

	public static boolean isLocked(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String password = preferences.getString("pref_key_password", "");

		long now = System.currentTimeMillis();

		boolean passwordless = (password.length() == 0);

		if (!passwordless) {
			String delaySeconds = preferences.getString("pref_lock_delay_seconds", "");
			int numSeconds;
			try {
				numSeconds = Integer.parseInt(delaySeconds);
			} catch (NumberFormatException e) {
				numSeconds = Integer.parseInt(ResourceUtils.getString(R.string.pref_lock_delay_default));
			}

			// With a 30 s delay, a return 20 s after going to the background stays unlocked, while
			// a return after 40 s locks. The initial backgroundSince of 0 makes the difference
			// huge, so the app locks at first start.
			if (now - backgroundSince < numSeconds * 1000) {
				passwordless = true;
			}
		}

		return !passwordless;
	}

	@Override
	public void onStart() {
		super.onStart();
		enforceLock();
	}

	@Override
	public void onStop() {
		super.onStop();
		recordBackground();
	}

	public boolean isLockedNow() {
		return isLocked(this);
	}

	public void openAuthentication() {
		Intent authenticationActivity = new Intent(this, AuthenticationActivity.class);
		startActivity(authenticationActivity);
	}

	public final void enforceLock() {
		if (isLockedNow()) {
			openAuthentication();
		}
		// The count rises even when the authentication screen is opened, to match the decrement in
		// onStop.
		incrementActiveCount();
	}

	public static void notifyBackgrounded() {
		recordBackground();
	}
}
