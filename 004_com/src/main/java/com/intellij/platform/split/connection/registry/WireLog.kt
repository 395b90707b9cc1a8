/*
 * Shares one logger for the registry package, named by the WireEntryRegistry category.
 */
package com.intellij.platform.split.connection.registry

import com.intellij.openapi.diagnostic.Logger

private val wireLogger = Logger.getInstance("#com.intellij.platform.split.connection.registry.WireEntryRegistry")

internal fun getLogger(): Logger = wireLogger
