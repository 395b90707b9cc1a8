package com.intellij.cwm.host.events

import com.jetbrains.codeWithMe.client.ClientInfo

/** Short names of clients for the session events. */
object ClientMonikers {
  /** The client's product and version, e.g. "IC-2024.1". */
  fun of(clientInfo: ClientInfo): String = "${clientInfo.productCode}-${clientInfo.version}"
}
