// Stand-in for the platform's data-flow slice ("analyze data flow to/from here"), as a host command:
// `slice <file> <offset> [--forward]` asks the slice provider registered for the language at the offset
// (`lang.sliceProvider`) for the expression there, makes its root node over the project's scope and prints the tree,
// one node a line indented by its depth, as the provider's renderer draws it: the values that flow to the expression,
// or with --forward where its value flows. A node already on its path is not opened again; the tree stops at depth 12.
package com.intellij.idea

import com.intellij.analysis.AnalysisScope
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.slicer.SliceAnalysisParams
import com.intellij.slicer.SliceLanguageSupportProvider
import com.intellij.slicer.SliceUsage
import com.intellij.slicer.SliceUsageCellRendererBase

class SliceStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.firstOrNull()?.toIntOrNull() ?: throw IllegalArgumentException("Usage: slice <file> <offset> [--forward]")
    val forward = "--forward" in args
    val atCaret = file.findElementAt(offset) ?: return println("no element at $offset")
    val provider = PROVIDERS.forLanguage(atCaret.language) ?: return println("no slice provider for ${atCaret.language.id}")
    val element = provider.getExpressionAtCaret(atCaret, !forward) ?: return println("nothing to slice at $offset")
    val params = SliceAnalysisParams()
    params.dataFlowToThis = !forward
    params.scope = AnalysisScope(project)
    print(provider.createRootUsage(element, params), provider.renderer, 0, emptyList())
  }

  private fun print(usage: SliceUsage, renderer: SliceUsageCellRendererBase, depth: Int, path: List<PsiElement?>) {
    renderer.clear()
    renderer.customizeCellRendererFor(usage)
    println("  ".repeat(depth) + renderer.charSequence)
    val element = usage.element
    // The platform opens slice nodes as they are expanded, with no such fixed depth.
    if (depth >= 12 || element in path) return
    usage.processChildren { child -> print(child, renderer, depth + 1, path + element); true }
  }

  companion object {
    private val PROVIDERS = LanguageExtension<SliceLanguageSupportProvider>("com.intellij.lang.sliceProvider")
  }
}
