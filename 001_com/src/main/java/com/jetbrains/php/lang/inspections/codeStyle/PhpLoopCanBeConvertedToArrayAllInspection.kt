/*
 * Reports `foreach` loops over arrays whose body is only an `if` with no `else` or `elseif` that
 * returns false, when the next statement after the loop returns true. Such a loop can be written
 * as `array_all`, so the inspection requires PHP 8.4. The quick fix object supplies the function
 * name and the callback condition to a shared base fix.
 */
package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertLoopToArrayCheckFunctionQuickFix
import com.jetbrains.php.lang.intentions.PhpNegateExpressionIntention
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ForeachStatement
import com.jetbrains.php.lang.psi.elements.If
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpLoopCanBeConvertedToArrayAllInspection : PhpInspection(), DumbAware {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpForeach(foreach: ForeachStatement) {
        if (!isForeachWithArray(foreach)) return

        val `if` = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.statement)
        // Any `else` or `elseif` branch would add paths that `array_all` cannot express, so such
        // loops are skipped.
        if (`if` !is If || `if`.elseBranch != null || !`if`.elseIfBranches.isEmpty()) return

        // This matches `foreach ($a as $x) { if (!ok($x)) return false; } return true;`. The
        // result is true only when no element meets the `if` condition.
        if (isReturnFalse(PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(`if`.statement)) &&
            isReturnTrue(PhpPsiUtil.getNextSiblingByCondition(foreach, Statement.INSTANCEOF) as Statement?)
        ) {
          // Only the loop's first child is highlighted, not the whole loop body.
          holder.registerProblem(foreach.firstChild, PhpBundle.message("inspection.loop.can.be.converted.to.arrayall"),
                                 PhpConvertLoopToArrayCheckAllQuickFix)
        }
      }
    }
  }

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
    return PhpLanguageLevel.PHP840
  }

  object PhpConvertLoopToArrayCheckAllQuickFix : PhpBaseConvertLoopToArrayCheckFunctionQuickFix() {
    override fun getFamilyName(): String = PhpBundle.message("quickfix.convert.loop.to.arrayall")

    override fun getArrayFunctionName() = "array_all"

    /**
     * The loop exits with false when the condition holds, but the `array_all` callback must be
     * true for elements that pass. For that reason the condition is inverted, so `!ok($x)` becomes
     * `ok($x)`.
     */
    override fun processCallbackCondition(condition: PsiElement): PsiElement? {
      return PhpNegateExpressionIntention.unwrapIfNecessary(PhpNegateExpressionIntention.createInvertedExpression(condition))
    }
  }

}
