// Stand-in for the platform's parameter name hints pass, as a host command: `inlays <file>` asks the parameter hints
// provider registered for the file's language (`codeInsight.parameterNameHints`) at each element of the file, as the
// editor's pass does, and prints each hint as `line:column text` (the text as the provider presents it). A call whose
// method (the provider's hint info) matches one of the provider's exclusion patterns gets none: a pattern is a name
// (`*` for any characters, none for any name) matched on the method's fully qualified name, optionally followed by its
// parameter names in parentheses, matched one by one, their count too.
package com.intellij.idea

import com.intellij.codeInsight.hints.HintInfo
import com.intellij.codeInsight.hints.InlayParameterHintsProvider
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiRecursiveElementWalkingVisitor

class InlaysStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val provider = PROVIDERS.forLanguage(file.language) ?: return println("no parameter hints provider for ${file.language.id}")
    val document = PsiDocumentManager.getInstance(project).getDocument(file)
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

  companion object {
    private val PROVIDERS = LanguageExtension<InlayParameterHintsProvider>("com.intellij.codeInsight.parameterNameHints")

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
