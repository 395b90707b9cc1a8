/*
 * Answers the debugger's fast file-content question with the routine that answers the ordinary
 * one. This works because the fast message extends GetFileContentNotification, so both kinds of
 * question get the same reply, built from the local file the path mappings give.
 */
package com.jetbrains.php.debug.zend.handlers;

import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.messages.GetFileContentFastNotification;

import org.jetbrains.annotations.NotNull;

/**
 * Answers GetFileContentFastNotification as GetFileContentNotificationHandler answers its question.
 */
public class GetFileContentFastNotificationHandler implements InputHandler<GetFileContentFastNotification> {
  private final PhpDebugProcess<ZendDebuggerConnection> myDebugProcess;

  public GetFileContentFastNotificationHandler(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    myDebugProcess = debugProcess;
  }

  @Override
  public void onResponse(@NotNull GetFileContentFastNotification message) {
    // The process is passed rather than a connection, so the shared routine looks up the
    // connection when the reply is built.
    GetFileContentNotificationHandler.sendFileContent(myDebugProcess, message);
  }
}
