package com.jetbrains.php.debug.zend.messages;

/**
 * A header the script sent (type 2008).
 */
public class HeaderOutputNotification extends TextNotification {
}
