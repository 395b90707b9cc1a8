// Stand-in for the platform's way to run one quality tool over a project without an editor: `qualityTool <shortName>
// <folder>` opens the folder as a project (as the IDE starter does; its saved settings in .idea are read), trusts it (the
// user runs the command on it) and runs that inspection of the project's profile, on or off, over every file of the
// folder: a quality tool's inspection runs the tool as the project's settings say and reports what the tool found.
// Prints each problem (file and line, the message) and the count.
package com.intellij.idea

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.PsiManager

class QualityToolStarter : IdeStarter() {
  override suspend fun start(args: List<String>) {
    val shortName = args.getOrNull(1) ?: throw IllegalArgumentException("usage: qualityTool <inspection short name> <folder>")
    super.start(args.drop(2))
    val project = ProjectManager.getInstance().openProjects.last()
    TrustedProjects.setProjectTrusted(project, true)
    val tool = InspectionProjectProfileManager.getInstance(project).currentProfile.getInspectionTool(shortName, project)?.tool
      as? LocalInspectionTool ?: throw IllegalArgumentException("No inspection $shortName")
    val root = LocalFileSystem.getInstance().findFileByPath(project.basePath ?: return) ?: return
    val manager = InspectionManager.getInstance(project)
    var count = 0
    for (file in files(root)) {
      val psiFile = PsiManager.getInstance(project).findFile(file) ?: continue
      val path = file.path.removePrefix(root.path).removePrefix("/")
      for (problem in tool.processFile(psiFile, manager)) {
        println("$path:${problem.lineNumber + 1}: [$shortName] ${problem.descriptionTemplate}")
        count++
      }
    }
    println("$count problems")
  }

  private fun files(dir: VirtualFile): Sequence<VirtualFile> = sequence {
    for (child in dir.children.sortedBy { it.name }) {
      // Only the .idea folder is skipped, while the platform's project scope also leaves out
      // excluded folders.
      if (!child.isDirectory) yield(child) else if (child.name != ".idea") yieldAll(files(child))
    }
  }
}
