/*
 * Reports every CWMHostNotifications.DisplayId value as a balloon ID for usage statistics.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

class CwmHostBalloonIdsHolder : BalloonIdsHolder {
  /**
   * Builds a new list on each call, following the declaration order of the DisplayId entries.
   */
  override fun getBalloonIds(): List<String> =
    CWMHostNotifications.DisplayId.values().map { it.value }
}
