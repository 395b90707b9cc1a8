/*
 * Field-less singleton ConnectionState; as a data object, it has one instance and prints its name.
 */
package com.intellij.platform.split.connection.handshake

internal data object IdleState : ConnectionState
