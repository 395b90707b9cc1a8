// Stand-in for the platform's WebTemplateNewProjectWizardBase: a new-project wizard of a web project template, under
// the template's id, name and icon; its steps are a base step in the wizard's context and the template's step.
package com.intellij.ide.util.projectWizard

import com.intellij.ide.wizard.NewProjectWizardBaseStep
import com.intellij.ide.wizard.NewProjectWizardStep
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.Icon

abstract class WebTemplateNewProjectWizardBase {
  abstract fun getId(): String

  abstract fun getName(): String

  abstract fun getIcon(): Icon

  abstract fun createTemplateStep(parent: NewProjectWizardBaseStep): NewProjectWizardStep

  fun createStep(context: WizardContext): NewProjectWizardStep = createTemplateStep(object : NewProjectWizardBaseStep {
    override val context = context
    override val propertyGraph = PropertyGraph()
    override val data = UserDataHolderBase()
  })
}
