// Stand-in for the platform's index view: the host command `index <folder>` opens the folder as a project (as the IDE
// starter does), has it indexed and prints each registered stub index with the keys found in the folder's files.
package com.intellij.idea

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.ProjectManager
import com.intellij.psi.stubs.StubIndex
import com.intellij.psi.stubs.StubIndexExtension

class IndexStarter : IdeStarter() {
  override suspend fun start(args: List<String>) {
    super.start(args.drop(1))
    val project = ProjectManager.getInstance().openProjects.last()
    for (index in ExtensionPointName.create<StubIndexExtension<*, *>>("com.intellij.stubIndex").extensionList) {
      val keys = StubIndex.getInstance().getAllKeys(index.key, project).map { it.toString() }.sorted()
      println("${index.key.name}: ${keys.joinToString(", ")}")
    }
  }
}
