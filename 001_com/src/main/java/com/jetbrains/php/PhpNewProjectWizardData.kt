/*
 * Describes the PHP wizard's Composer choice and lets any wizard step fetch it from shared wizard
 * data by KEY.
 */
package com.jetbrains.php

import com.intellij.ide.wizard.NewProjectWizardStep
import com.intellij.openapi.util.Key

interface PhpNewProjectWizardData {

  var useComposer: Boolean

  companion object {
    val KEY = Key.create<PhpNewProjectWizardData>(PhpNewProjectWizardData::class.java.name)

    /**
     * Returns null when nothing was stored under KEY.
     */
    @JvmStatic
    val NewProjectWizardStep.phpData: PhpNewProjectWizardData? get() = data.getUserData(PhpNewProjectWizardData.KEY)
  }
}
