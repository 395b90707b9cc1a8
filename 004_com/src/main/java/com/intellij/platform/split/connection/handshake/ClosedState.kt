/*
 * Field-less singleton ConnectionState; as a data object, its toString prints just its name.
 */
package com.intellij.platform.split.connection.handshake

internal data object ClosedState : ConnectionState
