/*
 * Finds the span that use statements take up in a PHP file. It picks the namespace with the
 * smallest start offset, or the whole file when there is none, and collects the use lists of that
 * scope. Use lists in later namespaces are ignored. The lists are sorted by start offset, and the
 * span runs from the first list's start to the last list's end.
 */
package com.jetbrains.php.lang.editor

import com.intellij.lang.imports.ImportBlockRangeProvider
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.elements.PhpUseList

/**
 * Provides the text range of the use-import block in PHP files.
 */
class PhpImportBlockRangeProvider : ImportBlockRangeProvider {
  override fun isEnabledForFile(file: PsiFile): Boolean {
    return file is PhpFile
  }

  override fun getImportBlockRange(file: PsiFile): TextRange? {
    if (file !is PhpFile) {
      return null
    }

    val namespaces = PhpCodeInsightUtil.collectNamespaces(file)
    val firstNamespace = namespaces.minByOrNull { it.textRange.startOffset }
    val useStatements: List<PhpUseList> = if (firstNamespace != null) {
      PhpCodeInsightUtil.collectImports(firstNamespace).sortedBy { it.textRange.startOffset }
    }
    else {
      PhpCodeInsightUtil.collectImports(file).sortedBy { it.textRange.startOffset }
    }

    if (useStatements.isEmpty()) {
      return null
    }

    // Anything between the first and last use list, such as comments, falls inside the range. For
    // example, use lists at 10–30 and 35–60 give the range 10–60.
    val startOffset = useStatements.first().textRange.startOffset
    val endOffset = useStatements.last().textRange.endOffset
    return TextRange(startOffset, endOffset)
  }
}
