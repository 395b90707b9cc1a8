/*
 * Reports catch clauses in a PHP try statement that can never run because an earlier clause
 * catches the same exception type or a supertype of it. The visitor compares every exception type
 * of each clause with every type of each later clause, and uses the PHP index to test
 * convertibility. Each hit is registered on the later clause's type, with quick fixes chosen by
 * how many types that clause lists. Fixes store clause positions and re-read the try statement's
 * clauses when applied.
 */
package com.jetbrains.php.lang.inspections.controlFlow

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpDeleteCatchClauseQuickFix
import com.jetbrains.php.lang.inspections.quickfix.PhpDeleteExceptionQuickFix
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Try
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpWrongCatchClausesOrderInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PhpElementVisitor =
    object : PhpElementVisitor() {
      override fun visitPhpTry(tryStatement: Try) {
        val catches = tryStatement.catchClauses
        // Fewer than two clauses means no clause can be shadowed by an earlier one.
        if (catches.size < 2) return

        val index = PhpIndex.getInstance(tryStatement.project)
        // Only ordered pairs are compared, with the underlying clause after the overlying one; for
        // clauses A, B, C the pairs are (A,B), (A,C), (B,C).
        for (overlyingIndex in catches.indices) {
          for (underlyingIndex in (overlyingIndex + 1) until catches.size) {
            for (overlyingException in catches[overlyingIndex].exceptionTypes) {
              for ((underlyingExceptionIndex, underlyingException) in catches[underlyingIndex].exceptionTypes.withIndex()) {

                val overlyingExceptionType = overlyingException.type
                val underlyingExceptionType = underlyingException.type
                // With identical types the later occurrence is unreachable, so deletion is the
                // only fix offered and no move is suggested.
                if (overlyingExceptionType == underlyingExceptionType) {
                  // Batch runs get a generic message without type names.
                  val message: String = if (isOnTheFly)
                    PhpBundle.message("inspection.wrong.exception.order.problem.same", underlyingException.name)
                  else
                    PhpBundle.message("inspection.wrong.exception.order.problem.batch")

                  // A clause listing a single type is removed whole; in a multi-type clause only
                  // the shadowed type at underlyingExceptionIndex is removed.
                  val fix = if (catches[underlyingIndex].exceptionTypes.size == 1)
                    PhpDeleteCatchClauseQuickFix(underlyingIndex)
                  else
                    PhpDeleteExceptionQuickFix(underlyingIndex, underlyingExceptionIndex)

                  holder.registerProblem(underlyingException, message, fix)
                }
                else if (overlyingExceptionType.isConvertibleFrom(underlyingExceptionType, index)) {
                  val overlyingExceptionName = overlyingException.name!!
                  val message: String = if (isOnTheFly) {
                    PhpBundle.message(
                      "inspection.wrong.exception.order.problem.super", overlyingExceptionName, underlyingException.name)
                  } else {
                    PhpBundle.message("inspection.wrong.exception.order.problem.batch")
                  }

                  // A single-type clause can either be moved above the overlying clause or
                  // deleted; a multi-type clause is only offered removal of the shadowed type.
                  val fixes = if (catches[underlyingIndex].exceptionTypes.size == 1) {
                    arrayOf(
                      PhpMoveCatchClauseQuickFix(overlyingIndex, underlyingIndex, overlyingExceptionName),
                      PhpDeleteCatchClauseQuickFix(underlyingIndex)
                    )
                  }
                  else {
                    arrayOf(PhpDeleteExceptionQuickFix(underlyingIndex, underlyingExceptionIndex))
                  }
                  holder.registerProblem(underlyingException, message, *fixes)
                }
              }
            }
          }
        }
      }
    }

  /**
   * Moves the catch clause at index toMove so that it sits before the clause at beforeAnchor;
   * anchorName is used only in the fix's display name.
   */
  internal class PhpMoveCatchClauseQuickFix(val beforeAnchor: Int, val toMove: Int, val anchorName: String)
    : PsiUpdateModCommandQuickFix() {

    override fun getName(): String = PhpBundle.message("inspection.wrong.exception.order.fix.move.display.name", anchorName)
    override fun getFamilyName(): String = PhpBundle.message("inspection.wrong.exception.order.fix.move.family.name")

    override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
      val tryStatement = PhpPsiUtil.getParentByCondition(element) { it is Try } as? Try ?: return
      val catches = tryStatement.catchClauses
      // The indexes were captured when the problem was reported, so the move is skipped if the
      // clause list no longer reaches them.
      if (beforeAnchor < catches.size && toMove < catches.size) {
        val catchToMove = catches[toMove]
        // addBefore inserts a copy of the clause, so the original is deleted only after the copy
        // is in place.
        catchToMove.parent.addBefore(catchToMove, catches[beforeAnchor])
        catchToMove.delete()
      }
    }
  }
}
