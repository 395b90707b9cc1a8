// Stand-in for the platform's split and join list intentions: offered where a registered list split/join context finds a
// list at the caret that can be split (or joined); applying it edits the list's line breaks and formats the range.
package com.intellij.openapi.editor.actions.lists

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement

class ListSplitJoinIntention(private val mode: JoinOrSplit) : PsiElementBaseIntentionAction() {
  private var myText = ""

  private fun find(element: PsiElement): Pair<ListSplitJoinContext, ListWithElements>? {
    for (context in ListSplitJoinContext.EXTENSION.extensionList) {
      val data = context.extractData(element) ?: continue
      val available = if (mode == JoinOrSplit.SPLIT) context.isSplitAvailable(data) else context.isJoinAvailable(data)
      if (available) return context to data
    }
    return null
  }

  override fun isAvailable(project: Project, editor: Editor, element: PsiElement): Boolean {
    val (context, data) = find(element) ?: return false
    myText = if (mode == JoinOrSplit.SPLIT) context.getSplitText(data) else context.getJoinText(data)
    return true
  }

  override fun invoke(project: Project, editor: Editor, element: PsiElement) {
    val (context, data) = find(element) ?: return
    val file = element.containingFile
    val document = PsiDocumentManager.getInstance(project).getDocument(file)
    val replacements = context.getReplacements(data, mode).sortedByDescending { it.first.startOffset }
    if (replacements.isEmpty()) return
    val start = replacements.minOf { it.first.startOffset }
    var end = data.list.textRange.endOffset
    for ((range, text) in replacements) {
      document.replaceString(range.startOffset, range.endOffset, text)
      end += text.length - range.length
    }
    PsiDocumentManager.getInstance(project).commitDocument(document)
    context.reformatRange(file, TextRange(start, maxOf(start, end)), mode)
  }

  override fun getText(): String = myText

  override fun getFamilyName(): String = if (mode == JoinOrSplit.SPLIT) "Split list" else "Join list"
}
