package com.intellij.platform.split.connection.handshake

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.framework.base.IRdWireableDispatchHelper
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.reactive.IScheduler

internal class DispatchHelper(
  private val delegate: IRdWireableDispatchHelper,
  private val protocolHost: ProtocolHost,
) : IRdWireableDispatchHelper by delegate {
  override fun dispatch(scheduler: IScheduler?, action: () -> Unit) {
    // EDT work (explicit, or implied by the protocol's scheduler) goes to the host's own EDT scheduler when it has one
    val actualScheduler =
      if (scheduler == EdtScheduler || (scheduler == null && protocolHost.connection.protocol?.scheduler == EdtScheduler)) {
        protocolHost.edtScheduler ?: scheduler
      }
      else {
        scheduler
      }
    delegate.dispatch(actualScheduler) {
      ClientId.withExplicitClientId(protocolHost.clientId) { action() }
    }
  }
}
