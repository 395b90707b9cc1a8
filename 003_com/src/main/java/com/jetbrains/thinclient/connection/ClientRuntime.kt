package com.jetbrains.thinclient.connection

/**
 * How a client run ends. [communicationCode] is the number the client reports it with (the process exit code):
 * the entry's position in this list.
 */
enum class ClientRuntime {
  OK,
  LAUNCHED_IN_OTHER_PROCESS,
  USER_CANCELED,
  OTHER_CONTROLLER_LAUNCHED,
  HOST_EXIT,
  CONNECTION_DECLINED,
  UNEXPECTED_ERROR,
  CONNECTION_PROBLEM,
  CLIENT_DISCONNECTED;

  /**
   * The exit code is the ordinal: OK is 0 and CLIENT_DISCONNECTED is 8, so reordering or inserting
   * entries changes the reported codes.
   */
  val communicationCode: Int get() = ordinal
}
