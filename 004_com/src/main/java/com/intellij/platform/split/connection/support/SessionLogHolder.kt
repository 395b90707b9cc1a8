/*
 * Holds a file-private logger filed under the SessionManager class's category.
 */
package com.intellij.platform.split.connection.support

import com.intellij.openapi.diagnostic.Logger

private object SessionLogHolder {
  val log = Logger.getInstance(SessionManager::class.java)
}
