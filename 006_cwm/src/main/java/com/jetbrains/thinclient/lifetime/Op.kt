package com.jetbrains.thinclient.lifetime

/** Why a frontend's connection ended, as the exit code of the frontend process carries it. */
enum class Op {
  /**
   * The order is the exit code: NORMAL is 0, KICKED_BY_HOST 10. Inserting or moving an entry
   * shifts every code after it.
   */
  NORMAL, CONNECTION_CLOSED, CONNECTION_DECLINED, CONNECTION_NOT_ACCEPTED, GUEST_LIMIT_REACHED, INVALID_CONNECTION_PARAMETERS,
  LOOKUP_FAILED, SESSION_NOT_FOUND, CWM_CONNECTION_DECLINED, FREE_SESSION_LIMIT_REACHED, KICKED_BY_HOST, SESSION_ENDED_BY_HOST,
  CWM_HOST_EXITING, HOST_EXIT, KEEPALIVE, OTHER_CONTROLLER_LAUNCHED;

  /** The exit code: the position in this list. */
  fun code(): Int = ordinal

  companion object {
    /**
     * Only 0 to 15 map to an entry; -1 or 16 throws.
     */
    fun of(code: Int): Op = entries.getOrNull(code) ?: throw IllegalArgumentException("Unknown exit code $code")
  }
}
