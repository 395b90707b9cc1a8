// Stand-in for the platform's "show expression type", as a host command: `type <file> <offset>` asks the expression type
// provider registered for the language at the offset, else the file's (`codeInsight.typeInfo`), for the expressions that hold the
// element there, and prints each, the innermost first, with its type (`text: type`) and the provider's further
// information under it; or the provider's message when there is none.
package com.intellij.idea

import com.intellij.lang.ExpressionTypeProvider
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class TypeStarter : FileCommandStarter() {
  override fun run(project: Project, file: PsiFile, args: List<String>) {
    val offset = args.firstOrNull()?.toIntOrNull() ?: throw IllegalArgumentException("Usage: type <file> <offset>")
    val element = file.findElementAt(offset) ?: file.findElementAt(offset - 1) ?: return println("no element at $offset")
    @Suppress("UNCHECKED_CAST")
    val provider = (PROVIDERS.forLanguage(element.language) ?: PROVIDERS.forLanguage(file.language)) as ExpressionTypeProvider<PsiElement>?
      ?: return println("no expression type provider for ${file.language.id}")
    val expressions = provider.getExpressionsAt(element)
    if (expressions.isEmpty()) return println(provider.errorHint)
    // The platform asks which of several expressions to show; here every one is printed.
    for (expression in expressions) {
      println("${expression.text.replace(Regex("\\s+"), " ")}: ${provider.getInformationHint(expression)}")
      if (provider.hasAdvancedInformation()) provider.getAdvancedInformationHint(expression).lines().forEach { println("  $it") }
    }
  }

  companion object {
    private val PROVIDERS = LanguageExtension<ExpressionTypeProvider<*>>("com.intellij.codeInsight.typeInfo")
  }
}
