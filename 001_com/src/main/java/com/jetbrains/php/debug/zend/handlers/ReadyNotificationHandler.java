package com.jetbrains.php.debug.zend.handlers;

import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerDriver;
import com.jetbrains.php.debug.zend.messages.ReadyNotification;

import org.jetbrains.annotations.NotNull;

/**
 * The script stopped: while a smart step into is under way the stop decides whether to step on, else the
 * session is suspended there.
 */
public class ReadyNotificationHandler implements InputHandler<ReadyNotification> {
  private final PhpDebugProcess<ZendDebuggerConnection> myDebugProcess;

  public ReadyNotificationHandler(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    myDebugProcess = debugProcess;
  }

  @Override
  public void onResponse(@NotNull ReadyNotification message) {
    if (myDebugProcess.isProcessingSmartStepInto()) {
      // During a smart step into, the stop goes to the step logic, which decides whether to step
      // on or suspend.
      ZendDebuggerDriver.onSmartStepInto(myDebugProcess, message.getFileName(), message.getLineNumber());
    }
    else {
      // The position is the file name as the debugger's machine knows it and the line as sent.
      ZendDebuggerDriver.onReady(myDebugProcess, message.getFileName(), message.getLineNumber());
    }
  }
}
