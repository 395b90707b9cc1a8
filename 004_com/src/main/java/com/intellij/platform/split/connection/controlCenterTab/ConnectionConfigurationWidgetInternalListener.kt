package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.util.messages.Topic

/** Told when the connection tab's trial settings are switched on or off. */
interface ConnectionConfigurationWidgetInternalListener {
  /**
   * state is the new value of the service's isEnabled; it is sent only when that value actually
   * changes.
   */
  fun onStateChanged(state: Boolean)

  companion object {
    @JvmField
    val TOPIC: Topic<ConnectionConfigurationWidgetInternalListener> = Topic(ConnectionConfigurationWidgetInternalListener::class.java)
  }
}
