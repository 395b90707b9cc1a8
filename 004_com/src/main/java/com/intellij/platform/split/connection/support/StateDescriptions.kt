package com.intellij.platform.split.connection.support

import com.intellij.platform.split.connection.bandwidth.ConnectionState

/** A log line for a change of connection state. */
internal fun describe(previous: ConnectionState?, current: ConnectionState): String =
  if (previous == null) "state: $current" else "state: $previous -> $current"
