/*
 * Runnable for the UI thread that reports through startTransfer, with no Uri, that a transfer
 * could not be started.
 */
package com.rallevex.mymedical;

final class TransferFailureNotifier implements Runnable {
	final FileSenderFragment fragment;
	
	TransferFailureNotifier(FileSenderFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void run() {
		fragment.startTransfer(null, R.string.transfer_could_not_be_started);
	}
}
