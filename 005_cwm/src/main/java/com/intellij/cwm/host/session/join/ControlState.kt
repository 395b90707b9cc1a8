package com.intellij.cwm.host.session.join

/** The shared flow flags of the join classes; null while every step takes its ordinary path. */
object ControlState {
  /**
   * Null until set, and every step then takes its ordinary path.
   */
  @Volatile
  private var flags: Array<String?>? = null

  /**
   * JvmStatic so Java code calls it on the class directly.
   */
  @JvmStatic
  fun controlFlags(): Array<String?>? = flags
}
