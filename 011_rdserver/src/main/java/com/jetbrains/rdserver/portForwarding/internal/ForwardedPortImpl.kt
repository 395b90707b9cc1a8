package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation

/** A port the backend forwards: valid until the manager removes it. */
class ForwardedPortImpl private constructor(
  override val targetPortNumber: Int,
  override val counterpartPortNumber: Int?,
  override val labels: Set<String>,
  override val configuration: PortConfiguration,
  override val presentation: PortPresentation,
) : ForwardedPort {
  override var isValid: Boolean = true

  override fun toString(): String = "ForwardedPort($targetPortNumber -> $counterpartPortNumber, ${configuration.javaClass.simpleName})"

  companion object {
    /** The other side listens on the preferred port of a per-client port, on the same number for a global one. */
    fun create(portNumber: Int, labels: Set<String>, configuration: PortConfiguration, presentation: PortPresentation): ForwardedPortImpl {
      // Example: target 8080 with preferred 3000 gives counterpart 3000, and plain TCP gives 8080
      // on both sides. Other kinds get none.
      val counterpart = when (configuration) {
        is PortConfiguration.PerClientTcpForwarding -> configuration.attributes.preferredPortNumber
        is PortConfiguration.TcpForwarding -> portNumber
        else -> null
      }
      // toSet copies the labels, so later changes to the caller's collection do not reach this
      // port.
      return ForwardedPortImpl(portNumber, counterpart, labels.toSet(), configuration, presentation)
    }
  }
}
