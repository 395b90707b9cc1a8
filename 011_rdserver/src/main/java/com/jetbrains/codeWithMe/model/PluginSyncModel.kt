package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

/** The plug-in synchronization part of a client's protocol model: plug-ins are named by their id strings. */
class PluginSyncModel {
  /** Asked by the backend: whether the client has the plug-in. */
  val isPluginInstalledOnClient: RdCall<String, Boolean> = RdCall()

  /** Asked by the client: whether the backend has the plug-in. */
  val isPluginInstalledOnBackend: RdCall<String, Boolean> = RdCall()

  /** Told to the client once a plug-in it lacks was installed on the backend. */
  val installOnBackendFinished: Signal<String> = Signal()

  /** Told to the client once a plug-in it still has was uninstalled on the backend. */
  val uninstallOnBackendFinished: Signal<String> = Signal()
}
