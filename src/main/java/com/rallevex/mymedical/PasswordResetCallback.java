package com.rallevex.mymedical;

final class PasswordResetCallback implements PasswordResetListener {
	final AuthenticationFragment fragment;

	PasswordResetCallback(AuthenticationFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * The title depends on success, but errorMessage is the dialog body in both cases.
	 */
	public final void showResetResult(boolean success, String errorMessage) {
		String messageTitle;
		if (success) {
			messageTitle = DimenUtils.getString2(R.string.password_reset_title);
		} else {
			messageTitle = DimenUtils.getString2(R.string.an_error_occurred);
		}

		MessageDialogFragment.newInstance(messageTitle, errorMessage)
				.show(fragment.getFragmentManager(), "passwordResetConfirmationDialogFragment");
	}
}
