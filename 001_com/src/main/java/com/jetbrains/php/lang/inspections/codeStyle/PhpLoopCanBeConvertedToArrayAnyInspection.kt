/*
 * Flags a foreach over an array whose whole body is a lone if, with no else or elseif, that
 * returns, and offers a rewrite around array_any. The visitor chooses between two quick fixes. The
 * plain array_any fix applies when the if returns true and the statement right after the loop
 * returns false. The in-if fix applies when the returned expression reads neither the loop key nor
 * the loop value, as judged by doesReturnHaveKeyOrValue. At apply time the in-if fix walks the
 * same PSI shape again and keeps the original return inside a new if.
 */
package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.codeStyle.PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertLoopToArrayCheckFunctionQuickFix
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ForeachStatement
import com.jetbrains.php.lang.psi.elements.If
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpLoopCanBeConvertedToArrayAnyInspection : PhpInspection(), DumbAware {


  /**
   * Projects below PHP 8.4 get no report, since array_any is a PHP 8.4 function.
   */
  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP840

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {

      override fun visitPhpForeach(foreach: ForeachStatement) {
        if (!isForeachWithArray(foreach)) {
          return
        }
        // Both the loop body and the if body pass through unwrapStatement before their types are
        // tested, and the in-if fix repeats this so it finds the same nodes.
        val foreachBody = unwrapStatement(foreach.statement)
        if (foreachBody is If && foreachBody.elseBranch == null && foreachBody.elseIfBranches.isEmpty()) {
          val ifBody = unwrapStatement(foreachBody.statement) ?: return
          if (ifBody is PhpReturn) {
            // Only the first Statement sibling after the loop is checked. `foreach ($a as $v) { if
            // ($v) return true; } return false;` qualifies, but a loop with any other statement
            // before the `return false` does not.
            if (isReturnTrue(ifBody) && isReturnFalse(PhpPsiUtil.getNextSiblingByCondition<Statement>(foreach, Statement.INSTANCEOF))) {
              holder.registerProblem(foreach.firstChild,
                                              PhpBundle.message("inspection.loop.can.be.converted.to.arrayany"),
                                              PhpConvertLoopToArrayCheckAnyQuickFix())
            }
            else if (!doesReturnHaveKeyOrValue(foreach, ifBody)) {
              // This branch is also reached when the if returns true without a following `return
              // false`. The returned value must then not depend on the loop variables, because the
              // fix moves it out of the loop.
              holder.registerProblem(foreach.firstChild,
                                              PhpBundle.message("inspection.loop.can.be.converted.to.arrayany"),
                                              PhpConvertLoopToArrayCheckInIfQuickFix)
            }
          }
        }
      }
    }
  }

  open class PhpConvertLoopToArrayCheckAnyQuickFix : PhpBaseConvertLoopToArrayCheckFunctionQuickFix() {
    override fun getFamilyName(): String = PhpBundle.message("quickfix.convert.loop.to.arrayany")

    override fun getArrayFunctionName(): String = "array_any"
  }

  /**
   * Keeps the array_any function name and family name from its parent, but its applyFix replaces
   * the whole loop with an if.
   */
  object PhpConvertLoopToArrayCheckInIfQuickFix :  PhpConvertLoopToArrayCheckAnyQuickFix() {

    override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
      // Starts from the highlighted first child and climbs back to its foreach.
      val foreach = PhpPsiUtil.getParentOfClass(element, false, ForeachStatement::class.java) ?: return
      // Returns silently if the loop no longer has the shape the visitor matched.
      val anIf = unwrapStatement(foreach.statement) as? If ?: return
      val ifBodyReturn = unwrapStatement(anIf.statement) as? PhpReturn ?: return
      // Only the argument of the built return, the expression that return would give back, is
      // reused. A result that is not a PhpReturn ends the fix.
      val functionNameValue = createArrayCheckFunctionStatement(project, foreach, getArrayFunctionName()) as? PhpReturn ?: return
      // For `foreach ($a as $v) { if ($v > 1) { return 'x'; } }` this builds `if (<that
      // expression>) {return 'x';}`, with the return text copied verbatim.
      val ifWithArrayAnyFunction = PhpPsiElementFactory.createFromText(project, If::class.java,
                                                                                "if (%s) {%s}".format(functionNameValue.argument?.text,
                                                                                                      ifBodyReturn.text)) ?: return
      // Comments are copied out before the replace, because the foreach and its comments leave the
      // tree when it is replaced.
      PhpLangUtil.addCopiedCommentsBeforeElement(foreach)
      foreach.replace(ifWithArrayAnyFunction)
    }
  }
}
