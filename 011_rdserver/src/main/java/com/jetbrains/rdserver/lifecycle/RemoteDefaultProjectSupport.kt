package com.jetbrains.rdserver.lifecycle

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.core.RemoteAppSessionImpl

/** Gives a remote client its session of the default project (the template of new projects) while the client is there. */
object RemoteDefaultProjectSupport {
  fun initDefaultProject(session: RemoteAppSessionImpl, lifetime: LifetimeDefinition, defaultProject: Project) {
    // Nothing is done once the lifetime has ended, so a client that has left gets no
    // default-project session.
    if (lifetime.isAlive) session.getProjectSession(defaultProject)
  }
}
