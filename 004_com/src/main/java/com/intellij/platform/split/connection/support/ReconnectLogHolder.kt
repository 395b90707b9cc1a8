/*
 * Holds a file-private logger filed under the ReconnectManager class's category.
 */
package com.intellij.platform.split.connection.support

import com.intellij.openapi.diagnostic.Logger

private object ReconnectLogHolder {
  val log: Logger = Logger.getInstance(ReconnectManager::class.java)
}
