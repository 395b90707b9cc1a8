package com.jetbrains.php.util.connection;

/**
 * Where a debug server takes the debugger's connections: the port it listens on.
 */
public final class PhpDebugSocketDescriptor {
  private final int myPort;

  /**
   * For the server socket this is the bound port, so a request for port 0 yields the port actually
   * chosen.
   */
  public PhpDebugSocketDescriptor(int port) {
    myPort = port;
  }

  public int getPort() {
    return myPort;
  }
}
