// Stand-in for the platform's AbstractNewProjectWizardStep: a step that shares its parent's context, property graph
// and data.
package com.intellij.ide.wizard

abstract class AbstractNewProjectWizardStep(parentStep: NewProjectWizardStep) : NewProjectWizardStep {
  override val context = parentStep.context

  override val propertyGraph = parentStep.propertyGraph

  override val data = parentStep.data
}
