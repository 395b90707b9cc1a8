// Stand-in for the platform's WebTemplateProjectWizardStep: the wizard step that generates a web project template's
// files in the new project's folder and module, with the settings its shared peer holds.
package com.intellij.ide.util.projectWizard

import com.intellij.ide.wizard.AbstractNewProjectWizardStep
import com.intellij.ide.wizard.NewProjectWizardBaseStep
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem

class WebTemplateProjectWizardStep<T>(parent: NewProjectWizardBaseStep, private val template: WebProjectTemplate<T>) :
  AbstractNewProjectWizardStep(parent) {
  override fun setupProject(project: Project) {
    val baseDir = LocalFileSystem.getInstance().findFileByPath(project.basePath!!)!!
    template.generateProject(project, baseDir, template.createLazyPeer().value.settings, ModuleManager.getInstance(project).modules.first())
  }
}
