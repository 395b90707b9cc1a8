package com.jetbrains.rdserver.portForwarding.persist

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Keeps a project's reverse-forwarded ports: each one forwarded is saved, and a reload saves and drops what changed. */
@Service(Service.Level.PROJECT)
class PerProjectReversePortForwardingPersistentComponent(private val coroutineScope: CoroutineScope) : PerProjectPortForwardingPersistentComponentBase() {
  fun persistPort(portInfo: ReverseForwardedPortInfo): Job =
    coroutineScope.launch(block = SaveReversePortBlock(portInfo))

  /** Makes the kept ports those given: the new ones are saved, the ones no longer given are dropped. */
  fun reloadPorts(ports: List<ReverseForwardedPortInfo>): Job = coroutineScope.launch {
    val kept = PortForwardingPersistentManager.getInstance().getReversePorts()
    val add = SaveReversePortHandler()
    val remove = RemoveReversePortHandler()
    // A port is new unless an entry with the same number and name is kept, so a renamed port is
    // saved again.
    ports.filter { it !in kept }.forEach { add(it) }
    // A kept port is dropped only when no given port has its number.
    kept.filter { old -> ports.none { it.portNumber == old.portNumber } }.forEach { remove(it) }
  }
}
