/*
 * Shares one logger, named after DefaultCreatorRegistry's class, across transport code.
 */
package com.intellij.platform.split.connection.creatorregistry

import com.intellij.openapi.diagnostic.Logger

object TransportLog {
  val logger: Logger = Logger.getInstance(DefaultCreatorRegistry::class.java)
}
