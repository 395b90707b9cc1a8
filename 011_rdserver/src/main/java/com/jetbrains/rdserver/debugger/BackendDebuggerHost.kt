package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientAppSession

/** The backend's debugger host for its clients. */
object BackendDebuggerHost {
  /** The debugger flow a client asked this host for: none is set here, so the IDE's own defaults hold. */
  fun flowFlag(): String? = null

  /** Whether [session]'s debugger windows are mirrored (Lux) rather than drawn by the client in the split debugger mode. */
  @Suppress("UNUSED_PARAMETER")
  fun useLuxDebugger(session: ClientAppSession): Boolean = !RemDevServerSplitDebuggerModeEnabler().useSplitDebuggerMode()
}
