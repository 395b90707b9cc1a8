package com.jetbrains.php.debug.xdebug.dbgp.messages.cloud;

import com.jetbrains.php.debug.xdebug.dbgp.messages.SetResponse;

/**
 * The cloud proxy's reply to cloudinit and cloudstop (success="1" when done).
 */
public class CloudConnectionResponse extends SetResponse {
}
