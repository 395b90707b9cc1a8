// Stand-in for the platform's "find usages": `usages <file> <offset>` takes the element at the offset (the declaration
// a reference there resolves to, or the declaration whose name stands there), asks the find-usages provider registered
// for its language (`lang.findUsagesProvider`) whether usages can be found for it, and prints each reference to it in
// the project's files as `file:line:column: text of the line`.
package com.intellij.idea

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.lang.findUsages.LanguageFindUsages
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.searches.ReferencesSearch

class UsagesStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.firstOrNull()?.toIntOrNull() ?: throw IllegalArgumentException("Usage: usages <file> <offset>")
    val editor = editor(project, file, offset)
    val target = TargetElementUtil.findTargetElement(editor, TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED or TargetElementUtil.ELEMENT_NAME_ACCEPTED)
    val provider = target?.let { LanguageFindUsages.INSTANCE.forLanguage(it.language) }
    if (target == null || provider == null || !provider.canFindUsagesFor(target)) {
      println("no usages can be found for the element at $offset")
      return
    }
    println("usages of ${provider.getType(target)} ${provider.getDescriptiveName(target)}:")
    val usages = ReferencesSearch.search(target).findAll()
    for (reference in usages) println(position(project, reference.element, reference.rangeInElement.startOffset))
    println("${usages.size} usages")
  }

  companion object {
    /** `file:line:column: text of the line` of an offset in an element, the file's path relative to the project's folder. */
    fun position(project: Project, element: PsiElement, offsetInElement: Int = 0): String {
      val file = element.containingFile
      val document = PsiDocumentManager.getInstance(project).getDocument(file)
      val offset = element.textRange.startOffset + offsetInElement
      val line = document.getLineNumber(offset)
      val text = document.text.substring(document.getLineStartOffset(line), document.getLineEndOffset(line)).trim()
      val path = file.virtualFile.path.removePrefix(project.basePath ?: "").removePrefix("/")
      return "$path:${line + 1}:${offset - document.getLineStartOffset(line) + 1}: $text"
    }
  }
}
