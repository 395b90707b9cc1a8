package com.jetbrains.rdserver.debugger

/** The backend's debugger host for its clients. */
object BackendDebuggerHost {
  /** The debugger flow a client asked this host for: none is set here, so the IDE's own defaults hold. */
  fun flowFlag(): String? = null
}
