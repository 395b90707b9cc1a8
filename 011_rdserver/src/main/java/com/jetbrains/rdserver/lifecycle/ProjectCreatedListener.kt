/*
 * Runs remote-session setup when the platform creates the default project. The listener keeps the
 * session and lifetime from its constructor and passes both, together with the new project, to
 * RemoteDefaultProjectSupport.initDefaultProject.
 */
package com.jetbrains.rdserver.lifecycle

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.DefaultProjectListener
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl

class ProjectCreatedListener internal constructor(
  private val session: RemoteAppSessionImpl,
  private val lifetime: LifetimeDefinition
) : DefaultProjectListener {
  override fun defaultProjectImplCreated(defaultProject: Project) {
    RemoteDefaultProjectSupport.initDefaultProject(session, lifetime, defaultProject)
  }
}
