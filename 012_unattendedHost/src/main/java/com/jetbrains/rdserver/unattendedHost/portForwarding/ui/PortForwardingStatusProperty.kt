package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

/** A row's status and the icon it shows for it. */
class PortForwardingStatusProperty {
  val status: Property<PortForwardingStatus> = Property(PortForwardingStatus.Pending)
  /**
   * The icon starts matching the status; nothing here keeps the two in step later.
   */
  val icon: Property<Icon?> = Property(PortForwardingStatus.Pending.defaultIcon)
}
