package com.jetbrains.rdserver.portForwarding.internal.configuration

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType

/** A backend port forwarded to one client, which listens on the preferred port where it can. */
class PerClientTcpForwardingConfigurationImpl(override val attributes: PerClientPortAttributes) :
  PortConfiguration.PerClientTcpForwarding(PortDirectionType.DIRECT)
