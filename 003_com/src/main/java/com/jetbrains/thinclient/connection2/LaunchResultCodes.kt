/*
 * Builds a lookup table from ClientRuntime entries to consecutive codes. The array is sized to the
 * entry count, so every ordinal has a slot.
 */
package com.jetbrains.thinclient.connection2

import com.jetbrains.thinclient.connection.ClientRuntime

object LaunchResultCodes {
  // Maps each launch result's ordinal to its branch index (1-based) for switch dispatch.
  @JvmField
  val statusCodes: IntArray = IntArray(ClientRuntime.entries.size).also { result ->
    result[ClientRuntime.OK.ordinal] = 1
    result[ClientRuntime.LAUNCHED_IN_OTHER_PROCESS.ordinal] = 2
    result[ClientRuntime.USER_CANCELED.ordinal] = 3
    result[ClientRuntime.OTHER_CONTROLLER_LAUNCHED.ordinal] = 4
    result[ClientRuntime.HOST_EXIT.ordinal] = 5
    result[ClientRuntime.CONNECTION_DECLINED.ordinal] = 6
    result[ClientRuntime.UNEXPECTED_ERROR.ordinal] = 7
    // Any entry not assigned above keeps the IntArray default of 0, outside codes 1 to 8.
    result[ClientRuntime.CONNECTION_PROBLEM.ordinal] = 8
  }
}
