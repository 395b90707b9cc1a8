/*
 * Holds a logger, visible only in this file, under the Endpoint class.
 */
package com.intellij.platform.split.connection.support

import com.intellij.openapi.diagnostic.Logger

private val endpointLog = Logger.getInstance(Endpoint::class.java)
