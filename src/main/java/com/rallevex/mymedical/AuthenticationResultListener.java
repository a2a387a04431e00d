package com.rallevex.mymedical;

/**
 * Dialog listener: confirming runs the password reset, and denying does nothing.
 */
final class AuthenticationResultListener implements DialogActionListener {
	final AuthenticationFragment fragment;

	AuthenticationResultListener(AuthenticationFragment fragment) {
		this.fragment = fragment;
	}

	public final void onConfirm() {
		AuthenticationFragment.confirmPasswordReset(fragment);
	}

	public final void onDeny() {
		// Nothing to do here.
	}
}
