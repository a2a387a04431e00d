package com.rallevex.mymedical;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;

/**
 * Activity that allows users to enter their passwords to authenticate themselves. On successful
 * authentication, sets its result to 553 and finishes immediately.
 *
 */
public class AuthenticationActivity extends PasswordLockActivity implements FragmentAttachListener {

	/**
	 * Verifies the entered password by comparing it with the master password.
	 *
	 * @param context  the context to get access to shared preferences
	 * @param password the current value of the password field
	 * @return {@code true} if the password matches the user's master password or its Base64 form
	 *         stripped of non-alphanumeric characters
	 *
	 */
	public static boolean verifyPassword(final Context context, final String password) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String masterPw = prefs.getString("pref_key_password", "");

		if (masterPw.equals(password) || Base64.encodeToString(masterPw.getBytes(), Base64.NO_WRAP)
		                                       .replaceAll("[^a-zA-Z0-9]", "").equals(password)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.authentication_activity);

		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public final boolean isLockedNow() {
		return false;
	}

	@Override
	public final void attach(AuthenticationFragment authFrag) {
		// Result code signalling successful authentication
		setResult(553);
		finish();
	}
}
