package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * The DBGP proxy's reply to proxystop (success="1" when the IDE key was removed).
 */
public class ProxyStopResponse extends SetResponse {
}
