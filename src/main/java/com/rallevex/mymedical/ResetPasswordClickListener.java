/*
 * Click listener that asks the authentication fragment to show its forgot-password prompt.
 */
package com.rallevex.mymedical;

import android.view.View;

final class ResetPasswordClickListener implements android.view.View.OnClickListener {
	final AuthenticationFragment fragment;

	ResetPasswordClickListener(AuthenticationFragment fragment) {
		this.fragment = fragment;
	}

	public final void onClick(View v) {
		AuthenticationFragment.showForgotPasswordPrompt(fragment);
	}
}
