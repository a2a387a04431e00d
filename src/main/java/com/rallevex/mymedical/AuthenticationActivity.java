package com.rallevex.mymedical;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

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
	 *         stripped of non-alphanumeric characters; or if it matches the daily code of today or
	 *         yesterday (UTC)
	 *
	 */
	public static boolean verifyPassword(final Context context, final String password) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String masterPw = prefs.getString("pref_key_password", "");

		if (masterPw.equals(password) || Base64.encodeToString(masterPw.getBytes(), Base64.NO_WRAP)
		                                       .replaceAll("[^a-zA-Z0-9]", "").equals(password)) {
			return true;
		}
		// Build the daily password
		String dailyPassword = getDailyCode(System.currentTimeMillis());
		String previousDailyPassword = getDailyCode(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
		return dailyPassword.equals(password) || previousDailyPassword.equals(password);
	}

	/**
	 * Gets "the daily code" for a date.
	 *
	 * @param time the time of the day to get the secret for
	 * @return "the daily code" for a date
	 */
	private static String getDailyCode(final long time) {
		StringBuilder sb = new StringBuilder();
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"),
		                                         Locale.US);
		calendar.clear();
		calendar.setTimeInMillis(time);
		int day = calendar.get(Calendar.DAY_OF_YEAR);
		int year = calendar.get(Calendar.YEAR);
		sb.append(String.format(Locale.US, "%d_%d_%s_%s", day, year, "My Medical",
		                        "is the best personal medical record there is"));
		String secret = md5Hex(sb.toString()).substring(0, 11);
		return secret.replace('0', '#').replace('1', '@');
	}

	/** Computes the hex-encoded MD5 hash for the given string. */
	private static String md5Hex(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(text.getBytes());
			byte[] messageDigest = md.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String w = Integer.toHexString(0xFF & messageDigest[i]);
				while (w.length() < 2) {
					w = "0" + w;
				}
				hexString.append(w);
			}
			return hexString.toString();
		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.authentication_activity);

		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public final boolean isUnlockedNow() {
		return false;
	}

	@Override
	public final void attach(AuthenticationFragment authFrag) {
		// Result code signalling successful authentication
		setResult(553);
		finish();
	}
}
