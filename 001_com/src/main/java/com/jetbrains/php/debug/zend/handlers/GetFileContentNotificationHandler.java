/*
 * Finds the local file for the name the debugger sent through the session's path mapper, reads its
 * bytes and sends them back under the request's id. If any step comes up empty, the reply is a
 * not-found status with no bytes. The static method is shared with the fast variant's handler.
 */
package com.jetbrains.php.debug.zend.handlers;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.connection.InputHandler;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.messages.GetFileContentNotification;
import com.jetbrains.php.debug.zend.messages.SendFileContentNotification;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Answers the debugger's question for a file's content with the local file that the session's path
 * mappings give for it, or with "not found".
 */
public class GetFileContentNotificationHandler implements InputHandler<GetFileContentNotification> {
  private final PhpDebugProcess<ZendDebuggerConnection> myDebugProcess;

  public GetFileContentNotificationHandler(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess) {
    myDebugProcess = debugProcess;
  }

  @Override
  public void onResponse(@NotNull GetFileContentNotification message) {
    sendFileContent(myDebugProcess, message);
  }

  static void sendFileContent(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess, @NotNull GetFileContentNotification message) {
    ZendDebuggerConnection connection = debugProcess.getConnection();
    // With no connection nothing is sent at all, not even a not-found reply.
    if (connection == null) {
      return;
    }
    PhpPathMapper pathMapper = debugProcess.getPathMapper();
    // With no path mapper, or no mapping for the name, file stays null and the reply is not found.
    VirtualFile file = pathMapper != null ? pathMapper.getLocalFile(message.getFileName()) : null;
    byte[] content = null;
    // A directory has no content to send, so it is answered as not found.
    if (file != null && !file.isDirectory()) {
      try {
        content = file.contentsToByteArray();
      }
      catch (IOException e) {
        // A read failure is only logged; content stays null and the debugger receives
        // STATUS_NOT_FOUND instead of the exception.
        debugProcess.log(e.getMessage());
      }
    }
    // The reply repeats the request id so the debugger can match it. An empty file gives a
    // non-null zero-length array and so a STATUS_OK reply, not a not-found one.
    connection.send(content != null
                    ? new SendFileContentNotification(message.getRequestId(), SendFileContentNotification.STATUS_OK, content)
                    : new SendFileContentNotification(message.getRequestId(), SendFileContentNotification.STATUS_NOT_FOUND, new byte[0]));
  }
}
