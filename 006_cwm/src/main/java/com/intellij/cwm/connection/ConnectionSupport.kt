/*
 * Exposes listenerFor, which wraps a connection progress dialog in a DialogConnectionListener,
 * plus a shared logger for the package.
 */
@file:JvmName("ConnectionSupport")

package com.intellij.cwm.connection

import com.intellij.cwm.frontend.split.ConnectionListener
import com.intellij.cwm.frontend.ui.CWMConnectionProgressDialog
import com.intellij.openapi.diagnostic.Logger

val logger: Logger = Logger.getInstance(DialogConnectionHandler::class.java)

private fun createListener(dialog: CWMConnectionProgressDialog): ConnectionListener {
  return DialogConnectionListener(dialog)
}

/**
 * Each call builds a new listener, so two calls give two listeners bound to the same dialog.
 */
fun listenerFor(dialog: CWMConnectionProgressDialog): ConnectionListener = createListener(dialog)
