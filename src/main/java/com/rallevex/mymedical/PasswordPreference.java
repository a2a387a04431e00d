/*
 * Turns password protection on or off from one dialog. A non-empty stored string means protection
 * is on. In that case the dialog asks only for the current password and clears it if
 * verifyPassword accepts it. Otherwise the dialog asks for a password twice and stores it if both
 * entries match. Dependent preferences are disabled while no password is stored.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class PasswordPreference extends ActionDialogPreference {

	public PasswordPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.password_preference);
	}

	private boolean hasStoredPassword() {
		return getPersistedString("").length() > 0;
	}
	
	@Override
	protected void showDialog(final Bundle state) {
		// The title is picked each time the dialog opens, so it reflects the state at that moment.
		final int title = (hasStoredPassword() ? R.string.disable_password : R.string.enable_password);
		setDialogTitle(title);
		setDialogIcon(R.drawable.ic_lock);
		super.showDialog(state);
	}
	
	@Override
	protected View onCreateDialogView() {
		final View view = super.onCreateDialogView();
		final View confirmPasswordText = view.findViewById(R.id.confirm_password_text);
		final View confirmPasswordField = view.findViewById(R.id.confirm_password_field);
		// Only enabling needs the confirmation field; disabling checks a single entry against the
		// stored password.
		if (hasStoredPassword()) { // disabling password
			confirmPasswordText.setVisibility(View.GONE);
			confirmPasswordField.setVisibility(View.GONE);
		} else { // enabling password
			confirmPasswordText.setVisibility(View.VISIBLE);
			confirmPasswordField.setVisibility(View.VISIBLE);
		}
		return view;
	}
	
	@Override
	public final void perform() {
		final String enteredPassword =
			((EditText) getDialog().findViewById(R.id.enter_password_field)).getText().toString();
		if (hasStoredPassword()) { // disabling password
			if (AuthenticationActivity.verifyPassword(getContext(), enteredPassword)) {
				// Storing null is how the password is turned off.
				persistString(null);
			} else {
				ToastHelper.showToast(R.string.password_incorrect_message);
			}
		} else { // enabling password
			final String confirmedPassword =
				((EditText) getDialog().findViewById(R.id.confirm_password_field)).getText().toString();
			// On a mismatch nothing is persisted, so the persistString override, which dismisses
			// the dialog, is not called here.
			if (!enteredPassword.equals(confirmedPassword)) {
				ToastHelper.showToast(R.string.passwords_do_not_match);
			} else {
				persistString(enteredPassword);
			}
		}
		
		// The summary is refreshed whether or not anything changed.
		updateSummary();
	}

	@Override
	public boolean persistString(final String value) {
		final boolean shouldPersist = super.persistString(value);
		
		if (getOnPreferenceChangeListener() != null) {
			final Handler handler = new Handler();
			// The change callback is posted to run later, not called inline, and only if a
			// listener is set.
			handler.post(new PasswordChangeRunnable(this, value));
		}
		
		// Every persist, whether enabling or disabling, closes the dialog.
		getDialog().dismiss();
		
		return shouldPersist;
	}

	@Override
	public boolean shouldDisableDependents() {
		return !hasStoredPassword();
	}
	
	@Override
	public final void updateSummary() {
		setSummary(hasStoredPassword() ? R.string.turned_on : R.string.turned_off);
		super.updateSummary();
	}
}
