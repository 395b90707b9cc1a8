// Stand-in for the platform's ProjectCustomDataSynchronizer: an extension whose project data the backend sends to the
// clients (each value as JSON of its type) as it changes.
package com.intellij.openapi.project

import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KType

interface ProjectCustomDataSynchronizer<T : Any> {
  val id: String

  /** The type of the values, to write them as JSON. */
  val dataType: KType

  /** The project's data now and after each change. */
  fun getValues(project: Project): Flow<T>

  companion object {
    val EP_NAME: ExtensionPointName<ProjectCustomDataSynchronizer<*>> = ExtensionPointName.create("com.intellij.projectCustomDataSynchronizer")
  }
}
