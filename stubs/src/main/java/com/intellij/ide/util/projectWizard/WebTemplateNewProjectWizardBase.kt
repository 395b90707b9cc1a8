// Stand-in for the platform's WebTemplateNewProjectWizardBase: a new-project wizard of a web project template, under
// the template's id, name and icon, whose template step follows the wizard's base step.
package com.intellij.ide.util.projectWizard

import com.intellij.ide.wizard.NewProjectWizardBaseStep
import com.intellij.ide.wizard.NewProjectWizardStep
import javax.swing.Icon

abstract class WebTemplateNewProjectWizardBase {
  abstract fun getId(): String

  abstract fun getName(): String

  abstract fun getIcon(): Icon

  abstract fun createTemplateStep(parent: NewProjectWizardBaseStep): NewProjectWizardStep
}
