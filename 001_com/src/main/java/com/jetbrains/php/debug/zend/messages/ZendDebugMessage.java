package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.connection.Message;

/**
 * A message of the Zend Debugger protocol, in either direction. On the wire each one is a packet: a 4-byte
 * length, then a 2-byte message type and the message's fields (see ZendDebugUtil).
 */
public interface ZendDebugMessage extends Message {
}
