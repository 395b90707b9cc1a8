package com.jetbrains.php.debug.zend.messages;

/**
 * The same question as GetFileContentNotification under its own type (10002), answered the same way.
 */
public class GetFileContentFastNotification extends GetFileContentNotification {
}
