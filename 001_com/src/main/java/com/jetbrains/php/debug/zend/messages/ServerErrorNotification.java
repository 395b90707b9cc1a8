package com.jetbrains.php.debug.zend.messages;

/**
 * An error of the debugger itself (type 2007).
 */
public class ServerErrorNotification extends TextNotification {
}
