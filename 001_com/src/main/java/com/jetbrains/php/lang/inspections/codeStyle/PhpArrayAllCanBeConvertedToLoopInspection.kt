/*
 * Flags global array_all calls whose callback passes isValidArrayCheckFunctionClosure and offers
 * to turn them into a loop, from PHP 8.4. The quick fix gives the shared base converter what is
 * specific to array_all: false as the return inside the foreach, true as the return after it, and
 * a negated callback condition. In PHP, array_all is true only when every element passes. So the
 * element that fails the condition decides the result, and an array where none fails, even an
 * empty one, gives true.
 */
package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertArrayCheckFunctionToLoopQuickFix
import com.jetbrains.php.lang.intentions.PhpNegateExpressionIntention
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpArrayAllCanBeConvertedToLoopInspection : PhpInspection() {

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      /**
       * The visitor sees every function call. The name check below narrows it to array_all before
       * the closure check runs.
       */
      override fun visitPhpFunctionCall(arrayAllCall: FunctionReference) {
        if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(arrayAllCall, ARRAY_ALL_FUNCTION)) return
        if (!isValidArrayCheckFunctionClosure(arrayAllCall)) return

        holder.registerProblem(
          arrayAllCall,
          PhpBundle.message("inspection.arrayall.can.be.converted.to.loop"),
          PhpConvertArrayAllToLoopQuickFix,
        )
      }
    }
  }

  /**
   * array_all exists only from PHP 8.4, so lower language levels are not inspected.
   */
  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP840

  object PhpConvertArrayAllToLoopQuickFix : PhpBaseConvertArrayCheckFunctionToLoopQuickFix() {
    override fun getReturnArgumentInForeach(keyName: String?, valueName: String): AllowedReturnArgument {
      return AllowedReturnArgument.FALSE
    }

    override fun getOuterReturnArgument(keyName: String?, valueName: String): AllowedReturnArgument {
      return AllowedReturnArgument.TRUE
    }

    /**
     * The condition is negated, for example $x > 0 becomes its negation, because the loop has to
     * react to the first element that fails it. unwrapIfNecessary then adjusts the negated
     * expression.
     */
    override fun processCallbackCondition(condition: PsiElement?): PsiElement? {
      return PhpNegateExpressionIntention.unwrapIfNecessary(
        PhpNegateExpressionIntention.createInvertedExpression(condition)
      )
    }

    override fun getFamilyName(): String {
      return PhpBundle.message("quickfix.convert.arrayall.to.loop")
    }
  }

  companion object {
    /**
     * Shared by the visitor's name check and nothing else in this class.
     */
    const val ARRAY_ALL_FUNCTION = "array_all"
  }

}
