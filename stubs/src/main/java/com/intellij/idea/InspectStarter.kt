// Stand-in for the platform's offline inspection command: `inspect <folder>` opens the folder as a project (as the IDE
// starter does), runs each enabled local inspection of the project's profile over every file of the folder and prints
// each problem (file and line, the inspection's short name, the description) with the names of its quick fixes.
package com.intellij.idea

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.PsiManager

class InspectStarter : IdeStarter() {
  override suspend fun start(args: List<String>) {
    super.start(args.drop(1))
    val project = ProjectManager.getInstance().openProjects.last()
    val root = LocalFileSystem.getInstance().findFileByPath(project.basePath ?: return) ?: return
    val tools = InspectionProjectProfileManager.getInstance(project).currentProfile.enabledTools
      .mapNotNull { wrapper -> (wrapper.tool as? LocalInspectionTool)?.let { wrapper.shortName to it } }
    val manager = InspectionManager.getInstance(project)
    var count = 0
    for (file in files(root)) {
      val psiFile = PsiManager.getInstance(project).findFile(file) ?: continue
      val path = file.path.removePrefix(root.path).removePrefix("/")
      for ((shortName, tool) in tools) {
        val problems = try {
          tool.processFile(psiFile, manager)
        }
        catch (e: Exception) {
          // as the platform does, a failing inspection is reported and the others still run
          System.err.println("$path: inspection $shortName failed: $e")
          continue
        }
        for (problem in problems) {
          val fixes = problem.fixes.joinToString(", ") { it.name }
          println("$path:${problem.lineNumber + 1}: [$shortName] ${problem.descriptionTemplate}" + if (fixes.isEmpty()) "" else " (fixes: $fixes)")
          count++
        }
      }
    }
    println("$count problems")
  }

  private fun files(root: VirtualFile): Sequence<VirtualFile> = sequence {
    for (child in root.children.sortedBy { it.name }) {
      if (child.isDirectory) yieldAll(files(child)) else yield(child)
    }
  }
}
