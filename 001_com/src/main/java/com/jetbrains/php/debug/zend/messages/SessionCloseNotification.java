package com.jetbrains.php.debug.zend.messages;

/**
 * Ends the debug session (type 3, no fields); the debugger lets the script finish without it.
 */
public class SessionCloseNotification extends ZendDebugOutputMessage {
  @Override
  public int getType() {
    // Carries no fields. The debugger's answer is SessionCloseResponse, type 1003.
    return 3;
  }
}
