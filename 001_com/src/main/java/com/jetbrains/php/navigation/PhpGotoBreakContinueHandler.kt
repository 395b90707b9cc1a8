/*
 * Resolves go-to-declaration on a PHP break or continue keyword to the place where execution
 * resumes. The flow starts at the keyword token and moves to its enclosing break or continue node.
 * It reads that node's level argument and asks PhpPsiUtil for the loop or switch at that level. It
 * then returns either that loop or the first Statement that follows it, and falls back to the
 * loop's raw next sibling when no Statement follows.
 */
package com.jetbrains.php.navigation

import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandlerBase
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.PhpBreak
import com.jetbrains.php.lang.psi.elements.PhpContinue
import com.jetbrains.php.lang.psi.elements.PhpSwitch
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.elements.StatementWithArgument

class PhpGotoBreakContinueHandler : GotoDeclarationHandlerBase() {
  // 'continue' leads to the loop itself, 'break' (and 'continue' in a switch) to the statement after it
  override fun getGotoDeclarationTarget(sourceElement: PsiElement?, editor: Editor?): PsiElement? {
    // Returns null unless the caret element is a break or continue keyword token.
    val breakOrContinue = getBreakOrContinue(sourceElement) ?: return null
    // For example, "break 2;" gives 2, so the search skips one inner loop and targets the next one
    // out.
    val argument = getArgument(breakOrContinue)
    val loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, argument) ?: return null
    if (breakOrContinue is PhpContinue && loopStatement !is PhpSwitch) {
      return loopStatement
    }

    // Skips the whitespace and comment siblings and takes the first following node that is a
    // Statement.
    val nextStatement = PhpPsiUtil.getNextSiblingByCondition(loopStatement, Statement.INSTANCEOF) as Statement?
    if (nextStatement != null) {
      return nextStatement
    }

    var nextSibling = loopStatement.nextSibling
    // With no sibling at all, the target becomes the last child of the loop's last child, and that
    // may itself be null.
    if (nextSibling == null) {
      val lastChild = loopStatement.lastChild
      nextSibling = lastChild?.lastChild
    }
    return nextSibling
  }

  companion object {
    private val BREAK_OR_CONTINUE: Condition<PsiElement?> =
      Condition { it: PsiElement? -> it is PhpBreak || it is PhpContinue }

    fun getArgument(breakOrContinue: StatementWithArgument): Int {
      // A missing argument, or one that toInt turns into null, counts as level 1.
      return breakOrContinue.getArgument()?.toInt() ?: 1
    }

    fun getBreakOrContinue(sourceElement: PsiElement?): StatementWithArgument? {
      // Only keyword tokens start the upward search; any other element yields null straight away.
      return if (sourceElement.isOfType(PhpTokenTypes.kwBREAK, PhpTokenTypes.kwCONTINUE))
        PhpPsiUtil.getParentByCondition(sourceElement, true, BREAK_OR_CONTINUE, { PhpCodeInsightUtil.LOOP_STATEMENTS.value(it) })
      else
        null
    }

    private fun PsiElement.toInt(): Int? = PhpCodeInsightUtil.toInt(this)

    private fun PsiElement?.isOfType(vararg type: IElementType): Boolean = PhpPsiUtil.isOfType(this, *type)
  }
}
