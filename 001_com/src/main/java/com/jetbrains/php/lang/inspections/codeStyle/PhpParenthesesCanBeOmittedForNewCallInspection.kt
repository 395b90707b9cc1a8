/*
 * Reports parentheses around a new expression that is used directly as the receiver of a field
 * access, call or array access, and removes them on request. The visitor starts at each new
 * expression and climbs through its enclosing parentheses. It registers the problem on the first
 * parenthesized expression whose parent is such an access. The quick fix then receives that
 * element and replaces it with the expression that extract() returns.
 */
package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression
import com.jetbrains.php.lang.psi.elements.FieldReference
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.NewExpression
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpParenthesesCanBeOmittedForNewCallInspection : PhpInspection() {

  object ParenthesesCanBeOmittedForNewCallQuickFix : PsiUpdateModCommandQuickFix() {
    override fun getFamilyName(): String {
      return PhpBundle.message("quickfix.omit.parentheses.around.new.call")
    }

    override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
      // Any element other than a parenthesized expression, or a null from extract(), leaves the
      // code unchanged.
      val parenthesizedNewExpression = element as? ParenthesizedExpression ?: return
      val newExpression = parenthesizedNewExpression.extract() ?: return
      parenthesizedNewExpression.replace(newExpression)
    }
  }

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
      return object : PhpElementVisitor() {

          override fun visitPhpNewExpression(expression: NewExpression) {
              // Skips a new expression that has a class reference but no argument list, as in new
              // Foo; any other new expression is checked further.
              if (expression.classReference != null && expression.parameterList == null) {
                  return
              }
              val firstParenthesizedExpressionParent = expression.parent as? ParenthesizedExpression ?: return
              // Walks up through nested parentheses to the first one that is itself the receiver of
              // a field access, call or array access, as in (new Foo())->bar(); with no such
              // parentheses nothing is reported.
              val lastParenthesizedExpressionParent = PhpPsiUtil.getParentByCondition<PsiElement>(firstParenthesizedExpressionParent, false,
                      { it is ParenthesizedExpression && isParentReferenceOrArrayAccess(it) }, { it !is ParenthesizedExpression }) ?: return
              holder.registerProblem(lastParenthesizedExpressionParent,
                      PhpBundle.message("inspection.parentheses.around.new.call.can.be.omitted"), ParenthesesCanBeOmittedForNewCallQuickFix)
          }

          /**
           * Called with each parenthesized candidate, it checks only the direct parent, so an
           * access two levels up does not count.
           */
          private fun isParentReferenceOrArrayAccess(elem: PsiElement): Boolean {
              return elem.parent is FieldReference || elem.parent is FunctionReference || elem.parent is ArrayAccessExpression
          }
      }
  }

  /**
   * PHP 8.4 is declared as the minimum language level for this inspection.
   */
  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP840
}
