/*
 * Provides a module-visible logger filed under the SocketConnection class's category.
 */
package com.intellij.platform.split.connection.support

import com.intellij.openapi.diagnostic.Logger

internal object ProxyLogHolder {
  val log: Logger = Logger.getInstance(SocketConnection::class.java)
}
