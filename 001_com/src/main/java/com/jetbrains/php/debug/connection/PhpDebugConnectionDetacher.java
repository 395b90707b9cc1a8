package com.jetbrains.php.debug.connection;

import org.jetbrains.annotations.NotNull;

/**
 * Lets the script go on without the debugger: init() registers the detacher's handlers on the
 * connection, then starts the engine-specific exchange.
 */
public abstract class PhpDebugConnectionDetacher<C extends PhpDebugConnection> {
  private final C myConnection;

  protected PhpDebugConnectionDetacher(@NotNull C connection) {
    myConnection = connection;
  }

  @NotNull
  public C getConnection() {
    return myConnection;
  }

  /**
   * Handlers are registered before start() so that no reply to the exchange that start() begins
   * arrives with nothing to take it.
   */
  public void init() {
    registerHandlers();
    start();
  }

  protected abstract void registerHandlers();

  protected abstract void start();
}
