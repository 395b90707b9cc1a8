package com.intellij.cwm.plugin.common

import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager

/** Whether pair programming can be used in this IDE: not when its settings switch it off. */
object CodeWithMeAvailabilityService {
  /**
   * Only Disabled switches it off: a missing settings service or a Loading configuration still
   * counts as available.
   */
  fun isAvailable(): Boolean =
    ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)?.currentConfig?.value != LobbyServerConfiguration.Disabled
}
