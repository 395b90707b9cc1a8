// Stand-in for the platform's NewProjectWizardStep: one step of the new-project wizard: the context, property graph
// and data it shares with the other steps, the UI it adds to the wizard's panel and what it does to the new project.
package com.intellij.ide.wizard

import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.ui.dsl.builder.Panel

interface NewProjectWizardStep {
  val context: WizardContext

  val propertyGraph: PropertyGraph

  val data: UserDataHolder

  fun setupUI(builder: Panel) {}

  fun setupProject(project: Project) {}
}
