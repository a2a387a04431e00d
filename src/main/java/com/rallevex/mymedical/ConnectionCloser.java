/*
 * Closes the fragment's JmDNS connection as a Runnable so onDestroy can run it on its own thread;
 * close errors are ignored.
 */
package com.rallevex.mymedical;

import java.io.IOException;

final class ConnectionCloser implements Runnable {
	final WifiServiceFragment fragment;
	
	ConnectionCloser(WifiServiceFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void run() {
		try {
			fragment.connection.close();
		}
		catch (IOException e) {}
	}
}
