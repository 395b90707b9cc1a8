package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal
import java.util.WeakHashMap

/** The port-forwarding part of a client's protocol model. */
class PortForwardingModel {
  /** Asks the client whether one of its ports may be forwarded to the backend. */
  val askReverseForwardingConfirmation: RdCall<Int, Boolean> = RdCall()

  /** Has the client open a URL in its browser. */
  val openUrlInBrowser: Signal<String> = Signal()
}

/**
 * Weak keys: one model per protocol, dropped once the protocol is unreferenced. Access is under
 * the map's lock.
 */
private val models = WeakHashMap<IProtocol, PortForwardingModel>()

val IProtocol.portForwardingModel: PortForwardingModel
  get() = synchronized(models) { models.getOrPut(this) { PortForwardingModel() } }
