package com.jetbrains.php.debug.zend.messages;

/**
 * Lets the script go on into the file that StartProcessFileNotification named (type 2010, no fields).
 */
public class ContinueProcessFileNotification extends ZendDebugOutputMessage {
  @Override
  public int getType() {
    // One more than StartProcessFileNotification's type 2009, which this answers.
    return 2010;
  }
}
