/*
 * Picks the row class for a forwarded port by the port's configuration, then fills the row from
 * the port before handing it out.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime

object ForwardPortUiDataFactory {
  /** The row of the port's kind, filled from the port. */
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData {
    val data = when {
      // The per-client reversed check comes first, so a configuration that passed both checks
      // would get a reverse row; anything neither reversed nor exposed gets a direct row.
      port.configuration.isPerClientReversedForwardedPort() -> ForwardedReversePortUiData(lifetime, port)
      port.configuration.isExposedPort() -> ForwardedExposedPortUiData(lifetime, port)
      else -> ForwardedDirectPortUiData(lifetime, port)
    }
    data.reset()
    return data
  }
}
