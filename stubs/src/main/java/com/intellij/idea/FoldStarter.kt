// Stand-in for the editor's code folding: `fold <file>` prints the regions the folding builder registered for the file's
// language (`lang.foldingBuilder`) finds, one a line in the order of the text: `startLine:column-endLine:column`, the
// text shown while folded, and `(collapsed)` where the region is folded when the file opens.
package com.intellij.idea

import com.intellij.lang.folding.LanguageFolding
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

class FoldStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val builder = LanguageFolding.INSTANCE.forLanguage(file.language)
    if (builder == null) {
      println("no folding for ${file.language.id}")
      return
    }
    val document = PsiDocumentManager.getInstance(project).getDocument(file)
    fun position(offset: Int): String {
      val line = document.getLineNumber(offset)
      return "${line + 1}:${offset - document.getLineStartOffset(line) + 1}"
    }
    for (descriptor in builder.buildFoldRegions(file.node, document).sortedBy { it.range.startOffset }) {
      val collapsed = if (builder.isCollapsedByDefault(descriptor.element)) " (collapsed)" else ""
      println("${position(descriptor.range.startOffset)}-${position(descriptor.range.endOffset)} ${builder.getPlaceholderText(descriptor.element)}$collapsed")
    }
  }
}
