/*
 * Helpers that choose the PSI element and text range used to highlight a failed test line.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInsight.daemon.impl.CollectHighlightsUtil
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.PhpExpression
import com.jetbrains.php.lang.psi.elements.impl.StatementImpl
import com.jetbrains.php.testFramework.PhpTestFrameworkFailedLineManager

internal fun PhpTestFrameworkFailedLineManager.FailedLine.getRangeForHighlighting(file: PsiFile, parent: PsiElement): TextRange {
  val range = this.textRange
  val elements = CollectHighlightsUtil.getElementsInRange(file,
                                                          range.startOffset, range.endOffset)
  // If the line's range holds no PHP expression and no non-closure function, the whole parent
  // element is highlighted instead of the line's own range.
  if (!(elements.any { e: PsiElement? -> e is PhpExpression } || elements.any { e: PsiElement? -> e is Function && !e.isClosure })) {
    return parent.textRange
  }
  return this.textRange
}

internal fun findCommonParent(file: PsiFile, range: TextRange): PsiElement? {
  var commonParent: PsiElement? = CollectHighlightsUtil.findCommonParent(file, range.startOffset, range.endOffset) ?: return null
  // A common parent with no children is replaced by its enclosing statement, which may be null,
  // making the caller skip the line.
  if (commonParent!!.firstChild == null) {
    commonParent = PsiTreeUtil.getParentOfType(commonParent, StatementImpl::class.java)
  }
  return commonParent
}
