// Stand-in for the platform's active-clients model extension: which document each client has active, by client id value.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.ViewableMap

class CwmActiveClientsModel {
  val activeClients: ViewableMap<String, String> = ViewableMap()
}

val ProtocolModel.cwmActiveClientsModel: CwmActiveClientsModel
  get() = getOrCreateExtension(CwmActiveClientsModel::class) { CwmActiveClientsModel() }
