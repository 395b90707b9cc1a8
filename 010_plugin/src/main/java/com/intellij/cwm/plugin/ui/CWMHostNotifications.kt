package com.intellij.cwm.plugin.ui

/** The notifications the host of a pair-programming session is shown. */
object CWMHostNotifications {
  /** The id of each kind of host notification, as usage statistics record it. */
  enum class DisplayId(val value: String) {
    /**
     * The value is the id that statistics record, so changing it changes the recorded id.
     */
    FOLLOWING_RETARGETED("cwm.host.following.retargeted"),
  }
}
