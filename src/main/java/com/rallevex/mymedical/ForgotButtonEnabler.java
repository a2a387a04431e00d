/*
 * Request callback that, on success and while the fragment is attached, clears the
 * registration-needs-update preference and shows the forgot-password button. A failed request
 * changes nothing.
 */
package com.rallevex.mymedical;

import android.preference.PreferenceManager;
import android.view.View;

final class ForgotButtonEnabler implements RequestResultListener {
	final AuthenticationFragment fragment;

	ForgotButtonEnabler(AuthenticationFragment fragment) {
		this.fragment = fragment;
	}

	public final void onResult(boolean success, String errorMessage) {
		if (success && fragment.getActivity() != null) {
			PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit()
					.putBoolean("pref_key_registration_needs_update", false).commit();
			fragment.getActivity().findViewById(R.id.forgot_password_button).setVisibility(View.VISIBLE);
		}
	}
}
