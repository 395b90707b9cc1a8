/*
 * Marks the backend unresponsive while the IDE reports a UI freeze, setting a flag on
 * UnattendedHostUiDiagnosticsService when the freeze starts and clearing it when it ends.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.diagnostic.IdePerformanceListener
import java.nio.file.Path

class UnattendedHostUiDiagnosticsServiceRegister internal constructor() : IdePerformanceListener {
    override fun uiFreezeStarted(reportDir: Path) {
    UnattendedHostUiDiagnosticsService.setBackendUnresponsive(true)
  }

  /**
   * Duration and report directory are ignored.
   */
  override fun uiFreezeFinished(durationMs: Long, reportDir: Path) {
    UnattendedHostUiDiagnosticsService.setBackendUnresponsive(false)
  }
}
