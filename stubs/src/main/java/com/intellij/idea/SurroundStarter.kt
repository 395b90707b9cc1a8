// Stand-in for the platform's Surround With popup: `surround <file> <start> <end>` lists what the surround descriptors
// registered for the file's language offer for that selection (each surrounder's description); `surround <file> <start>
// <end> <name>` applies the one of that description (or short class name) in a write command, as the popup does, and
// writes the file.
package com.intellij.idea

import com.intellij.lang.LanguageExtension
import com.intellij.lang.surroundWith.SurroundDescriptor
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class SurroundStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val start = args.getOrNull(0)?.toIntOrNull()
    val end = args.getOrNull(1)?.toIntOrNull()
    if (start == null || end == null || start > end) throw IllegalArgumentException("Usage: surround <file> <start> <end> [name]")
    val editor = editor(project, file, end)
    editor.selectionModel.setSelection(start, end)
    // The platform's popup also offers live templates for the selection; these are left out here.
    val offered = LanguageExtension<SurroundDescriptor>("com.intellij.lang.surroundDescriptor").allForLanguage(file.language)
      .flatMap { descriptor ->
        val elements = descriptor.getElementsToSurround(file, start, end)
        if (elements.isEmpty()) emptyList() else descriptor.surrounders.filter { it.isApplicable(elements) }.map { it to elements }
      }
    val name = args.getOrNull(2)
    if (name == null) {
      for ((surrounder, _) in offered) println(surrounder.templateDescription)
      println("${offered.size} surrounders")
      return
    }
    val (surrounder, elements) = offered.firstOrNull { (s, _) -> name == s.templateDescription || name == s.javaClass.simpleName }
      ?: throw IllegalArgumentException("$name cannot surround $start..$end")
    WriteCommandAction.runWriteCommandAction(project, name, null, { surrounder.surroundElements(project, editor, elements) })
    if (!save(project, file)) println("no change")
  }
}
