package com.jetbrains.php.debug.zend.handlers;

import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.messages.ScriptEndNotification;

import org.jetbrains.annotations.NotNull;

/**
 * The script ended: the connection collects the profiler's and coverage figures it was started for, then
 * closes the session.
 */
public class ScriptEndNotificationHandler implements InputHandler<ScriptEndNotification> {
  private final ZendDebuggerConnection myConnection;

  public ScriptEndNotificationHandler(@NotNull ZendDebuggerConnection connection) {
    myConnection = connection;
  }

  @Override
  public void onResponse(@NotNull ScriptEndNotification message) {
    // True makes the detacher fetch the coverage and profiler figures and then close, instead of
    // starting the script and running it on.
    myConnection.startDetach(true);
  }
}
