/*
 * Declares an internal, experimental contract that exposes a session token, credentials, a token
 * name and token bytes, and transfers a named session between two frames.
 */
package com.intellij.platform.split.connection.handshake

import com.intellij.platform.split.connection.io.channel.frame.Frame
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@ApiStatus.Experimental
interface SplitSessionHandler {
  fun getSessionToken(): Any?;

  fun getCredentials(): Any?;

  fun getTokenName(): String;

  fun getTokenBytes(): ByteArray;

  /**
   * A flag controls whether expired tokens are allowed during the transfer.
   */
  fun transferSession(frame: Frame, otherFrame: Frame, name: String, allowExpiredTokens: Boolean)
}
