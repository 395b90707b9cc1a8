// Stand-in for the platform's DefaultListSplitJoinContext: splits a list by a line break before its first element, after
// each separator and (where asked) after its last element; joins it by taking those line breaks out.
package com.intellij.openapi.editor.actions.lists

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.codeStyle.CodeStyleManager

abstract class DefaultListSplitJoinContext : ListSplitJoinContext {
  /** Whether the element separates two elements of a list. */
  abstract fun isSeparator(element: PsiElement): Boolean

  /** What may stand between two elements: white space, comments and separators. */
  open fun isValidIntermediateElement(data: ListWithElements, element: PsiElement): Boolean =
    element is PsiWhiteSpace || element is PsiComment || isSeparator(element)

  /** The white space after the element, before the next element (past the separator), or null. */
  open fun nextBreak(data: ListWithElements, element: PsiElement): PsiElement? {
    var next = element.nextSibling
    while (next != null && next !in data.elements) {
      if (next is PsiWhiteSpace) return next
      if (!isValidIntermediateElement(data, next)) return null
      next = next.nextSibling
    }
    return null
  }

  /** The white space before the element, after the previous element, or null. */
  open fun prevBreak(data: ListWithElements, element: PsiElement): PsiElement? {
    var prev = element.prevSibling
    while (prev != null && prev !in data.elements) {
      if (prev is PsiWhiteSpace) return prev
      if (!isValidIntermediateElement(data, prev)) return null
      prev = prev.prevSibling
    }
    return null
  }

  open fun needHeadBreak(data: ListWithElements, firstElement: PsiElement, mode: JoinOrSplit): Boolean = true

  open fun needTailBreak(data: ListWithElements, lastElement: PsiElement, mode: JoinOrSplit): Boolean = true

  /** Whether a separator follows the element (a trailing comma after the last one). */
  fun hasSeparatorAfter(data: ListWithElements, element: PsiElement): Boolean {
    var next = element.nextSibling
    while (next is PsiWhiteSpace || next is PsiComment) next = next.nextSibling
    return next != null && isSeparator(next)
  }

  private fun separatorAfter(element: PsiElement): PsiElement? {
    var next = element.nextSibling
    while (next is PsiWhiteSpace || next is PsiComment) next = next.nextSibling
    return if (next != null && isSeparator(next)) next else null
  }

  override fun isSplitAvailable(data: ListWithElements): Boolean =
    data.elements.size > 1 && data.elements.dropLast(1).any { nextBreak(data, it)?.textContains('\n') != true }

  override fun isJoinAvailable(data: ListWithElements): Boolean =
    data.elements.size > 1 && data.elements.any { nextBreak(data, it)?.textContains('\n') == true }

  override fun getReplacements(data: ListWithElements, mode: JoinOrSplit): List<Pair<TextRange, String>> {
    val result = mutableListOf<Pair<TextRange, String>>()
    val first = data.elements.first()
    val last = data.elements.last()
    val split = mode == JoinOrSplit.SPLIT
    if (needHeadBreak(data, first, mode)) {
      val head = prevBreak(data, first)
      if (split) result += (head?.textRange ?: TextRange.from(first.textRange.startOffset, 0)) to "\n"
      else if (head != null) result += head.textRange to ""
    }
    for (element in data.elements.dropLast(1)) {
      val between = nextBreak(data, element)
      val at = separatorAfter(element)?.textRange?.endOffset ?: element.textRange.endOffset
      if (split) result += (between?.textRange ?: TextRange.from(at, 0)) to "\n"
      else if (between != null) result += between.textRange to " "
    }
    if (needTailBreak(data, last, mode)) {
      val tail = nextBreak(data, last)
      val at = separatorAfter(last)?.textRange?.endOffset ?: last.textRange.endOffset
      if (split) result += (tail?.textRange ?: TextRange.from(at, 0)) to "\n"
      else if (tail != null) result += tail.textRange to ""
    }
    return result.distinctBy { it.first }
  }

  override fun reformatRange(file: PsiFile, rangeToAdjust: TextRange, split: JoinOrSplit) {
    CodeStyleManager.getInstance(file.project).reformatText(file, rangeToAdjust.startOffset, rangeToAdjust.endOffset)
  }
}
