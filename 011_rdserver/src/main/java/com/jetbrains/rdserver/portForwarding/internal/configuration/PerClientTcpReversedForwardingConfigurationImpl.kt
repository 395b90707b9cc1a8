package com.jetbrains.rdserver.portForwarding.internal.configuration

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType

/** A port of one client forwarded to the backend, which listens on the preferred port where it can. */
class PerClientTcpReversedForwardingConfigurationImpl(override val attributes: PerClientPortAttributes) :
  PortConfiguration.PerClientTcpForwarding(PortDirectionType.REVERSED)
