/*
 * Shared logger for this package, registered under the BufferedChannel class category.
 */
package com.intellij.platform.split.connection.io.channel

import com.intellij.openapi.diagnostic.Logger

internal val logger: Logger = Logger.getInstance(BufferedChannel::class.java)
