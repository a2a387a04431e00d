/*
 * Request callback for a password reset; it shows a message dialog titled for success or for an
 * error, with the request's message as the body.
 */
package com.rallevex.mymedical;

final class PasswordResetCallback implements RequestResultListener {
	final AuthenticationFragment fragment;

	PasswordResetCallback(AuthenticationFragment fragment) {
		this.fragment = fragment;
	}

	public final void onResult(boolean success, String errorMessage) {
		String messageTitle;
		if (success) {
			messageTitle = ResourceUtils.getString(R.string.password_reset_title);
		} else {
			messageTitle = ResourceUtils.getString(R.string.an_error_occurred);
		}

		MessageDialogFragment.newInstance(messageTitle, errorMessage)
				.show(fragment.getFragmentManager(), "passwordResetConfirmationDialogFragment");
	}
}
