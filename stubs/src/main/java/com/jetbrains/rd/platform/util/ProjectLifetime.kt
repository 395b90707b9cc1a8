// Stand-in for the platform's project lifetime: it ends when the project is closed and its services are disposed.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime

val Project.lifetime: Lifetime get() = service<ProjectLifetime>().serviceLifetime

@Service(Service.Level.PROJECT)
internal class ProjectLifetime : LifetimedService()
