package com.intellij.cwm.plugin.following.quickDoc

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.core.protocolModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shares the quick documentation the host has open with the clients of the project, so that followers see it too. */
class BackendQuickDocHost(private val project: Project, scope: CoroutineScope) : LifetimedService() {
  /** The quick documentation the host shows now, null when none is open. */
  val documentation: Property<String?> = Property(null)

  init {
    // Binding runs in the coroutine, after the constructor returns, so it is not done yet when the
    // service is first handed out.
    scope.launch { BackendQuickDocModelBinder(this@BackendQuickDocHost).invoke(this) }
  }

  /** Keeps the quick documentation model of each remote session of the project showing [documentation]. */
  fun bindWithModel() {
    // Binds only the remote sessions that exist when this runs.
    for (session in ClientSessionsManager.getProjectSessions(project, ClientKind.REMOTE)) {
      // Creates the model on the session's first call and reuses it afterwards.
      val model = session.protocolModel.getOrCreateExtension(QuickDocModel::class) { QuickDocModel() }
      // Values flow until the service's lifetime ends. Each call adds another flow into the same
      // model.
      documentation.flowInto(serviceLifetime, model.documentation)
    }
  }

  /** The quick documentation a client is shown, in its session's protocol model. */
  class QuickDocModel {
    /**
     * Null means the client shows no documentation.
     */
    val documentation: Property<String?> = Property(null)
  }
}
