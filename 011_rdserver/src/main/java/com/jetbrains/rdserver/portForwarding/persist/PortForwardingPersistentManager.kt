package com.jetbrains.rdserver.portForwarding.persist

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.nio.file.Files
import java.nio.file.Path

/** Keeps the reverse-forwarded ports in the config folder (reverseForwardedPorts.txt: a port and its name a line). */
@Service(Service.Level.APP)
class PortForwardingPersistentManager {
  private val file: Path get() = PathManager.getConfigDir().resolve("reverseForwardedPorts.txt")

  @Synchronized
  fun getReversePorts(): List<ReverseForwardedPortInfo> {
    if (!Files.exists(file)) return emptyList()
    return Files.readAllLines(file).filter { it.isNotBlank() }.map { line ->
      val (port, name) = line.split('\t', limit = 2) + listOf("")
      // toInt throws on a line whose port part is not a number, and that fails the whole read.
      ReverseForwardedPortInfo(port.toInt(), name.ifEmpty { null })
    }
  }

  /** Saves the port, in place of one saved with its number before. */
  @Synchronized
  fun saveReversePort(info: ReverseForwardedPortInfo) {
    // The read, filter and write happen under one lock, so two saves do not overwrite each other's
    // line.
    write(getReversePorts().filter { it.portNumber != info.portNumber } + info)
  }

  @Synchronized
  fun removeReversePort(info: ReverseForwardedPortInfo) {
    write(getReversePorts().filter { it.portNumber != info.portNumber })
  }

  private fun write(ports: List<ReverseForwardedPortInfo>) {
    Files.createDirectories(file.parent)
    Files.write(file, ports.map { "${it.portNumber}\t${it.name ?: ""}" })
  }

  companion object {
    fun getInstance(): PortForwardingPersistentManager = service()
  }
}
