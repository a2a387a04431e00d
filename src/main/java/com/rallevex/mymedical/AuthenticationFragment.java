package com.rallevex.mymedical;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Fragment that allows users to enter their passwords to authenticate themselves. The device's
 * soft keyboard is presented when no emergency instructions are set. Users with a registered
 * e-mail address have the option of resetting their passwords.
 *
 */
public class AuthenticationFragment extends SherlockFragment implements TextWatcher,
                                                                        TextView.OnEditorActionListener {

	/** The resource identifier of the title to set for this activity */
	private int titleResId;

	private FragmentAttachListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (FragmentAttachListener) activity;
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			titleResId = savedInstanceState.getInt("titleRes");
		} else {
			Intent intent = getActivity().getIntent();
			if (intent != null && intent.getExtras() != null) {
				titleResId = intent.getExtras().getInt("com.rallevex.mymedical.authtitle");
			}
		}

		TextView text = (TextView) getActivity().findViewById(R.id.authentication_text);
		if (titleResId != 0) {
			text.setText(titleResId);
		} else {
			text.setText(ResourceUtils.getString(R.string.information_is_private) + "\n" +
			             ResourceUtils.getString(R.string.please_enter_the_password));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("titleRes", titleResId);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.authentication_fragment, container, false);

		Button forgotPw = (Button) view.findViewById(R.id.forgot_password_button);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String regEmail = prefs.getString("pref_key_register_email", "");
		boolean needsUpdate =
				prefs.getBoolean("pref_key_registration_needs_update", false);

		if (regEmail.length() == 0 || needsUpdate) {
			forgotPw.setVisibility(View.GONE);
		} else {
			forgotPw.setVisibility(View.VISIBLE);
		}

		forgotPw.setOnClickListener(new ResetPasswordClickListener(this));

		EditText text = (EditText) view.findViewById(R.id.authentication_field);
		// Wait for the user to enter their password
		text.addTextChangedListener(this);
		text.setOnEditorActionListener(this);

		// If set, display the user's emergency instructions
		TextView title = (TextView) view.findViewById(R.id.emergency_instr_text);
		TextView instructions = (TextView) view.findViewById(R.id.emergency_instr_field);
		if (prefs.contains("pref_emergency_instructions")) {
			instructions.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
			instructions.setText(prefs.getString("pref_emergency_instructions", ""));
		} else {
			instructions.setVisibility(View.GONE);
			title.setVisibility(View.GONE);
			text.requestFocus();
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		if (regEmail.length() > 0 && needsUpdate) {
			RegisterRequest req = new RegisterRequest(new ForgotButtonEnabler(this));
			String email = prefs.getString("pref_key_register_email", "");
			String password = prefs.getString("pref_key_password", "");
			ContentValues data = new ContentValues();
			data.put("email", email);
			data.put("password", password);
			data.put("require_existing", "1");

			req.execute(data);
		}
		return view;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		tryAuthenticate(s.toString());
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
		if (!tryAuthenticate(v.getText().toString())) {
			ToastHelper.showToast(R.string.password_incorrect_message);
		}
		return false; // let the editor handle the event anyways, for e.g. dismissing the keyboard.
	}

	/**
	 * Tries to authenticate the user by verifying their password.
	 *
	 * @param password The password to verify
	 * @return {@code true} if authentication was successful; {@code false} otherwise
	 */
	private boolean tryAuthenticate(String password) {
		boolean success = AuthenticationActivity.verifyPassword(getActivity(), password);
		if (success) {
			// Hide the soft keyboard
			EditText textBox = (EditText) getActivity().findViewById(R.id.authentication_field);
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
			// Reset the timeout if password was correctly entered.
			PasswordLockActivity.resetLockTimer();
			listener.attach(this);
		}
		return success;
	}

	/** Asks the user to confirm that a password reset should be sent to the registered e-mail. */
	static void showForgotPasswordPrompt(AuthenticationFragment fragment) {
		String email = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity())
		                                .getString("pref_key_register_email", "");
		ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstanceWithMessage(R.string.password_reset_title,
				ResourceUtils.getResources().getString(R.string.reset_password_prompt, email));
		dialog.setListener(new AuthenticationResultListener(fragment));
		dialog.show(fragment.getFragmentManager(), "forgotPasswordPromptDialogFragment");
	}

	/** Sends a password reset request for the registered e-mail address. */
	static void sendPasswordReset(AuthenticationFragment fragment) {
		ResetPasswordRequest req = new ResetPasswordRequest(new PasswordResetCallback(fragment));
		String email = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity())
		                                .getString("pref_key_register_email", "");
		ContentValues data = new ContentValues();
		data.put("email", email);
		req.execute(data);
	}
}
