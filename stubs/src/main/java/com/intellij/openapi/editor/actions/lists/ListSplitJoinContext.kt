// Stand-in for the platform's ListSplitJoinContext (com.intellij.listSplitJoinContext): a language's lists that can be
// split (one element a line) or joined (all on one line), and the edits that do it.
package com.intellij.openapi.editor.actions.lists

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface ListSplitJoinContext {
  /** The list around the context element, or null. */
  fun extractData(context: PsiElement): ListWithElements?

  fun isSplitAvailable(data: ListWithElements): Boolean

  fun isJoinAvailable(data: ListWithElements): Boolean

  fun getSplitText(data: ListWithElements): String

  fun getJoinText(data: ListWithElements): String

  /** The text replacements (ranges of the file and their new text) that split or join the list. */
  fun getReplacements(data: ListWithElements, mode: JoinOrSplit): List<Pair<TextRange, String>>

  /** Formats the range the edit touched. */
  fun reformatRange(file: PsiFile, rangeToAdjust: TextRange, split: JoinOrSplit)

  companion object {
    @JvmField
    val EXTENSION: ExtensionPointName<ListSplitJoinContext> = ExtensionPointName.create("com.intellij.listSplitJoinContext")
  }
}
