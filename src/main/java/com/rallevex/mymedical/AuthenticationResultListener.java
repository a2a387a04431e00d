/*
 * Confirm-dialog listener for an authentication fragment: confirming sends a password reset
 * through that fragment, and denying does nothing.
 */
package com.rallevex.mymedical;

final class AuthenticationResultListener implements ConfirmListener {
	final AuthenticationFragment fragment;

	AuthenticationResultListener(AuthenticationFragment fragment) {
		this.fragment = fragment;
	}

	public final void onConfirm() {
		AuthenticationFragment.sendPasswordReset(fragment);
	}

	public final void onDeny() {
		// Nothing to do here.
	}
}
