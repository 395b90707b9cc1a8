package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.util.application

/** Whether the connection tab's trial settings apply (application service); a change is published on the bus. */
class ConnectionConfigurationWidgetService {
  @Volatile
  var isEnabled: Boolean = false
    set(value) {
      // Setting the same value again publishes nothing, so listeners hear only real switches.
      if (field == value) return
      field = value
      // The field is set before publishing, so a listener reading isEnabled already sees the new
      // value.
      application.messageBus.syncPublisher(ConnectionConfigurationWidgetInternalListener.TOPIC).onStateChanged(value)
    }
}
