package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rd.util.reactive.Property

/** The host's UI health as its clients see it: whether the backend's UI thread is frozen now. */
object UnattendedHostUiDiagnosticsService {
  /**
   * Starts false, so the backend counts as responsive until a freeze is reported.
   */
  val isBackendUnresponsive: Property<Boolean> = Property(false)

  fun setBackendUnresponsive(value: Boolean) {
    isBackendUnresponsive.set(value)
  }
}
