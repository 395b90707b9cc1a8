// Stand-in for the platform's NewProjectWizardBaseData: the new project's name and the folder it goes in, kept in the
// wizard's data under KEY by the step that asks for them.
package com.intellij.ide.wizard

import com.intellij.openapi.util.Key

interface NewProjectWizardBaseData {
  var name: String

  var path: String

  /** The new project's own folder: the name under the path. */
  val contentEntryPath: String
    get() = "$path/$name"

  companion object {
    val KEY: Key<NewProjectWizardBaseData> = Key.create(NewProjectWizardBaseData::class.java.name)

    val NewProjectWizardStep.baseData: NewProjectWizardBaseData?
      get() = data.getUserData(KEY)
  }
}
