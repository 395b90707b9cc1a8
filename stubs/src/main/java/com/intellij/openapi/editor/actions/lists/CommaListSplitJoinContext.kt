// Stand-in for the platform's CommaListSplitJoinContext: a list whose elements a comma separates.
package com.intellij.openapi.editor.actions.lists

import com.intellij.psi.PsiElement

abstract class CommaListSplitJoinContext : DefaultListSplitJoinContext() {
  override fun isSeparator(element: PsiElement): Boolean = element.textLength == 1 && element.text == ","
}
