/*
 * Sends each PHP error notification's presentable message to the error output handler given at
 * construction.
 */
package com.jetbrains.php.debug.xdebug.handlers;

import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.xdebug.dbgp.messages.PhpErrorNotification;

import org.jetbrains.annotations.NotNull;

/**
 * Prints the PHP errors the engine reports while the script runs into the debug console.
 */
public class DbgpErrorNotificationHandler implements InputHandler<PhpErrorNotification> {
  private final PhpDebugProcess.ErrorOutputHandler myHandler;

  public DbgpErrorNotificationHandler(@NotNull PhpDebugProcess<?> debugProcess, @NotNull PhpDebugProcess.ErrorOutputHandler handler) {
    myHandler = handler;
  }

  @Override
  public void onResponse(@NotNull PhpErrorNotification message) {
    // Each notification is passed on as it arrives, with no filtering or buffering.
    myHandler.onErrorOutput(message.getPresentableMessage());
  }
}
