// Stand-in for the platform's EnvironmentKeyProvider: the environment keys a plug-in knows, with their descriptions.
package com.intellij.ide.environment

import com.intellij.openapi.project.Project
import java.util.function.Supplier

interface EnvironmentKeyProvider {
  val knownKeys: Map<EnvironmentKey, Supplier<String>>

  suspend fun getRequiredKeys(project: Project): List<EnvironmentKey>
}
