// Stand-in for the platform's setupProjectFromBuilder: the builder sets up the project's module (this host's projects
// have one module).
package com.intellij.ide.wizard

import com.intellij.ide.util.projectWizard.ModuleBuilder
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

fun setupProjectFromBuilder(project: Project, builder: ModuleBuilder): Module? {
  val module = ModuleManager.getInstance(project).modules.firstOrNull() ?: return null
  builder.setupModule(module)
  return module
}
