// Stand-in for the platform's gutter, as a host command: `markers <file>` runs the line marker providers registered for
// the language of each PSI root of the file (`codeInsight.lineMarkerProvider`), as the editor's line markers pass does:
// each provider's quick marker of every element, then its slow markers of all the elements at once. It prints each
// marker, in the order of the text, as `line:column: tooltip` (the tooltip's HTML as plain text), or
// `line:column: separator` for a separator line.
package com.intellij.idea

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.LineMarkerProvider
import com.intellij.execution.lineMarker.RunLineMarkerProvider
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser

class MarkersStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val markers = mutableListOf<LineMarkerInfo<*>>()
    for (root in file.viewProvider.allFiles) {
      val elements = SyntaxTraverser.psiTraverser(root).preOrderDfsTraversal().toList()
      // as on the platform, the run markers' provider takes part for every language
      for (provider in PROVIDERS.allForLanguage(root.language) + RunLineMarkerProvider()) {
        elements.mapNotNullTo(markers) { provider.getLineMarkerInfo(it) }
        provider.collectSlowLineMarkers(elements, markers)
      }
    }
    val document = PsiDocumentManager.getInstance(project).getDocument(file)
    for (marker in markers.sortedBy { it.range.startOffset }) {
      val offset = marker.range.startOffset
      val line = document.getLineNumber(offset)
      val text = if (marker.separatorPlacement != null) "separator" else plain(marker.lineMarkerTooltip ?: "")
      println("${line + 1}:${offset - document.getLineStartOffset(line) + 1}: $text")
    }
    println("${markers.size} markers")
  }

  companion object {
    private val PROVIDERS = LanguageExtension<LineMarkerProvider>("com.intellij.codeInsight.lineMarkerProvider")

    /** The tooltip's HTML as one line of text: line breaks as "; ", entities and tags dropped. */
    private fun plain(html: String) =
      html.split(Regex("<br/?>")).map { it.replace("&nbsp;", " ").replace(Regex("<[^>]+>"), "").trim() }.filter { it.isNotEmpty() }.joinToString("; ")
  }
}
