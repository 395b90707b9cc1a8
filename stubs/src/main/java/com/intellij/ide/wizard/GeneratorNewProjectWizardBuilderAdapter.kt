// Stand-in for the platform's GeneratorNewProjectWizardBuilderAdapter: a module builder that creates its project with a
// new-project wizard: the wizard's steps, in the project's context, set the project up.
package com.intellij.ide.wizard

import com.intellij.ide.util.projectWizard.ModuleBuilder
import com.intellij.ide.util.projectWizard.WebTemplateNewProjectWizardBase
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.project.Project

open class GeneratorNewProjectWizardBuilderAdapter(val wizard: WebTemplateNewProjectWizardBase) : ModuleBuilder() {
  fun commit(project: Project) {
    wizard.createStep(WizardContext(project)).setupProject(project)
  }
}
