// Stand-in for the platform's offline inspection command: `inspect <folder>` opens the folder as a project (as the IDE
// starter does), runs each enabled local inspection of the project's profile over every file of the folder and prints
// each problem (file and line, the inspection's short name, the description) with the names of its quick fixes.
// A global inspection takes part through the local tool it shares for single files. `inspect <folder> --fix <shortName>`
// also applies the first quick fix of each problem that inspection reports (later problems of a file first, so the
// earlier ones keep their places) and saves each changed file.
package com.intellij.idea

import com.intellij.codeInspection.GlobalInspectionTool
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.PsiManager

class InspectStarter : IdeStarter() {
  override suspend fun start(args: List<String>) {
    val rest = args.drop(1).toMutableList()
    val fixIndex = rest.indexOf("--fix")
    val fixShortName = if (fixIndex < 0) null else rest.getOrNull(fixIndex + 1) ?: throw IllegalArgumentException("--fix needs an inspection's short name")
    if (fixIndex >= 0) repeat(2) { rest.removeAt(fixIndex) }
    super.start(rest)
    val project = ProjectManager.getInstance().openProjects.last()
    val root = LocalFileSystem.getInstance().findFileByPath(project.basePath ?: return) ?: return
    // A global inspection without a shared local tool is left out here, unlike the platform's
    // offline inspection, which runs it over the whole project.
    val tools = InspectionProjectProfileManager.getInstance(project).currentProfile.enabledTools
      .mapNotNull { wrapper ->
        when (val tool = wrapper.tool) {
          is LocalInspectionTool -> wrapper.shortName to tool
          is GlobalInspectionTool -> tool.sharedLocalInspectionTool?.let { it.shortName to it }
          else -> null
        }
      }
    if (fixShortName != null && tools.none { it.first == fixShortName }) throw IllegalArgumentException("No enabled inspection $fixShortName")
    val manager = InspectionManager.getInstance(project)
    var count = 0
    for (file in filesBelow(root)) {
      val psiFile = PsiManager.getInstance(project).findFile(file) ?: continue
      val path = file.path.removePrefix(root.path).removePrefix("/")
      val toFix = mutableListOf<ProblemDescriptor>()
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
          if (shortName == fixShortName && problem.fixes.isNotEmpty()) toFix.add(problem)
        }
      }
      if (toFix.isNotEmpty()) applyFirstFixes(project, psiFile, toFix, path)
    }
    println("$count problems")
  }

  private fun applyFirstFixes(project: com.intellij.openapi.project.Project, psiFile: com.intellij.psi.PsiFile,
                              problems: List<ProblemDescriptor>, path: String) {
    for (problem in problems.sortedByDescending { it.startElement?.textRange?.startOffset ?: -1 }) {
      if (problem.startElement?.isValid == false) continue
      val fix = problem.fixes.first() as com.intellij.codeInspection.LocalQuickFix
      val line = problem.lineNumber + 1
      WriteCommandAction.runWriteCommandAction(project) { fix.applyFix(project, problem) }
      println("$path:$line: applied ${fix.name}")
    }
    VfsUtil.saveText(psiFile.virtualFile, psiFile.text)
  }
}
