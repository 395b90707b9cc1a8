// Stand-in for the platform's LanguageGeneratorNewProjectWizard: a language's entry of the new-project wizard: its name,
// icon and place in the list, and the step it adds.
package com.intellij.ide.wizard.language

import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.ide.wizard.NewProjectWizardStep
import javax.swing.Icon

interface LanguageGeneratorNewProjectWizard {
  val name: String

  val icon: Icon

  val ordinal: Int

  fun createStep(parent: NewProjectWizardStep): NewProjectWizardStep

  fun isEnabled(context: WizardContext): Boolean = true
}
