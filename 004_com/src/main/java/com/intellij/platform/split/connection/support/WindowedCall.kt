package com.intellij.platform.split.connection.support

/**
 * Calls [Session.measureWindow] once with the two given values.
 */
internal class WindowedCall(
  private val session: Session,
  private val from: Long,
  private val to: Long,
) {
  suspend fun run() {
    if (SplitConnection.getPollTargets() != null) {
      session.measureWindow(from, to)
    }
  }
}
