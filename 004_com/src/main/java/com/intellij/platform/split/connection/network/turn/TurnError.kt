/*
 * A TURN failure that extends Error, so handlers catching only Exception won't intercept it.
 */
package com.intellij.platform.split.connection.network.turn

class TurnError(message: String?, cause: Throwable? = null) : Error(message, cause)
