package com.intellij.platform.split.connection.impl.transport.info

import com.intellij.platform.split.connection.TransportType

/** What is known about an established client connection: the transport it goes over and the client's install id. */
class ConnectionInfo(private val transportType: TransportType, val installId: String?) {
  /**
   * installId may be null; anonymizedInstallId then yields null too.
   */
  fun transportType(): TransportType = transportType
}
