/*
 * Shares one module-internal logger named after the ConnectionMonitor class.
 */
package com.intellij.platform.split.connection.support

import com.intellij.openapi.diagnostic.Logger

internal val monitorLog: Logger = Logger.getInstance(ConnectionMonitor::class.java)
