// Stand-in for the platform's inlay hints passes, as a host command: `inlays <file>` asks the parameter hints
// provider registered for the file's language (`codeInsight.parameterNameHints`) at each element of the file, as the
// editor's pass does, and prints each hint as `line:column text` (the text as the provider presents it); then it runs
// the inlay hints providers registered for the language (`codeInsight.inlayProvider`) that support it: each one's
// collector (for an editor of the file, with the provider's own settings) visits the file's elements in order, and each
// hint it puts in is printed the same way, in the order of the text. A call whose
// method (the parameter hints provider's hint info) matches one of the provider's exclusion patterns gets none: a pattern is a name
// (`*` for any characters, none for any name) matched on the method's fully qualified name, optionally followed by its
// parameter names in parentheses, matched one by one, their count too.
package com.intellij.idea

import com.intellij.codeInsight.hints.HintInfo
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.InlayParameterHintsProvider
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiRecursiveElementWalkingVisitor
import com.intellij.psi.SyntaxTraverser

class InlaysStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: throw IllegalArgumentException("Not a text file: ${file.virtualFile.path}")
    printParameterHints(file, document)
    printProviderHints(project, file, document)
  }

  private fun printParameterHints(file: PsiFile, document: Document) {
    val provider = PROVIDERS.forLanguage(file.language) ?: return println("no parameter hints provider for ${file.language.id}")
    // Only the provider's default exclusion patterns apply here; the platform also applies the
    // patterns a user added or removed in the settings.
    val exclusions = provider.defaultBlackList.filter { it.isNotEmpty() }
    file.accept(object : PsiRecursiveElementWalkingVisitor() {
      override fun visitElement(element: PsiElement) {
        val info = provider.getHintInfo(element)
        if (info !is HintInfo.MethodInfo || exclusions.none { excludes(it, info) }) {
          for (hint in provider.getParameterHints(element)) {
            val line = document.getLineNumber(hint.offset)
            println("${line + 1}:${hint.offset - document.getLineStartOffset(line) + 1} ${provider.getInlayPresentation(hint.text)}")
          }
        }
        super.visitElement(element)
      }
    })
  }

  private fun printProviderHints(project: Project, file: PsiFile, document: Document) {
    val editor = editor(project, file, 0)
    val hints = mutableListOf<Pair<Int, String>>()
    val sink = InlayHintsSink { offset, _, presentation, _ -> hints.add(offset to presentation.toString()) }
    for (provider in INLAY_PROVIDERS.allForLanguage(file.language)) {
      @Suppress("UNCHECKED_CAST")
      val typed = provider as InlayHintsProvider<Any?>
      if (!typed.isLanguageSupported(file.language)) continue
      val collector = typed.getCollectorFor(file, editor, typed.createSettings(), sink) ?: continue
      for (element in SyntaxTraverser.psiTraverser(file).preOrderDfsTraversal()) {
        if (!collector.collect(element, editor, sink)) break
      }
    }
    for ((offset, text) in hints.sortedBy { it.first }) {
      val line = document.getLineNumber(offset)
      println("${line + 1}:${offset - document.getLineStartOffset(line) + 1} $text")
    }
  }

  companion object {
    private val PROVIDERS = LanguageExtension<InlayParameterHintsProvider>("com.intellij.codeInsight.parameterNameHints")
    private val INLAY_PROVIDERS = LanguageExtension<InlayHintsProvider<*>>("com.intellij.codeInsight.inlayProvider")

    private fun wildcard(pattern: String, text: String): Boolean =
      Regex(pattern.split('*').joinToString(".*") { Regex.escape(it) }).matches(text)

    fun excludes(pattern: String, method: HintInfo.MethodInfo): Boolean {
      val open = pattern.indexOf('(')
      val name = if (open < 0) pattern else pattern.substring(0, open)
      if (name.isNotEmpty() && !wildcard(name, method.fullyQualifiedName)) return false
      if (open < 0) return true
      val params = pattern.substring(open + 1, pattern.lastIndexOf(')')).split(',').map { it.trim() }.filter { it.isNotEmpty() }
      return params.size == method.paramNames.size && params.zip(method.paramNames).all { (p, n) -> wildcard(p, n) }
    }
  }
}
