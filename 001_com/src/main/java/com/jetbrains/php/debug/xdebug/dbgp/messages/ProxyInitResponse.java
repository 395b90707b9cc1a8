package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * The DBGP proxy's reply to proxyinit (success="1" when the IDE key was registered).
 */
public class ProxyInitResponse extends SetResponse {
}
