package com.jetbrains.php.debug.zend.messages;

/**
 * The script is about to run a file, named here; the debugger waits for ContinueProcessFileNotification (type 2009).
 */
public class StartProcessFileNotification extends TextNotification {
}
