/*
 * Binds a server socket to a free port that the system picks, returns that port number, and closes
 * the socket on stop.
 */
package com.rallevex.mymedical;

import java.io.IOException;
import java.net.ServerSocket;

public final class PortAllocator {
  ServerSocket serverSocket;
  public ProgressListener listener;
  /**
   * Volatile, so a stop made on one thread is seen by other threads.
   */
  volatile boolean stopped;

  public final void stop() {
    stopped = true;
    if (serverSocket != null && !serverSocket.isClosed()) {
      try {
        serverSocket.close();
      } catch (IOException e) {
        // nothing to do
      } finally {
        // Cleared even when close throws, so a second stop skips the close.
        serverSocket = null;
      }
    }
  }
  public final int bindEphemeralPort() {
    int port = 0;
    try {
      // Asking for port 0 lets the system choose any free port; on failure the method returns 0,
      // so callers must treat 0 as no port.
      serverSocket = new ServerSocket(0);  // bind ephemeral port
      port = serverSocket.getLocalPort();
    } catch (IOException e) {
      // port stays 0 on failure
    }
    return port;
  }
}
