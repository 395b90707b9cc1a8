/*
 * Counterpart of the array_all inspection for array_any: it flags global array_any calls with a
 * callback accepted by isValidArrayCheckFunctionClosure, from PHP 8.4. In PHP, array_any is true
 * as soon as one element passes. The quick fix therefore mirrors the array_all values, returning
 * true inside the foreach and false after it. It leaves processCallbackCondition to the base
 * class, so the condition is not negated here.
 */
package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertArrayCheckFunctionToLoopQuickFix
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpArrayAnyCanBeConvertedToLoopInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpFunctionCall(arrayAnyCall: FunctionReference) {
        // Only calls recognised as the global array_any reach the closure check. Every other call
        // returns at once.
        if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(arrayAnyCall, ARRAY_ANY_FUNCTION)) return
        if (!isValidArrayCheckFunctionClosure(arrayAnyCall)) return

        holder.registerProblem(
          arrayAnyCall,
          PhpBundle.message("inspection.arrayany.can.be.converted.to.loop"),
          PhpConvertArrayAnyToLoopQuickFix,
        )
      }
    }
  }

  /**
   * array_any, like array_all, exists only from PHP 8.4.
   */
  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP840

  object PhpConvertArrayAnyToLoopQuickFix : PhpBaseConvertArrayCheckFunctionToLoopQuickFix() {
    /**
     * True inside the loop, because one passing element settles array_any.
     */
    override fun getReturnArgumentInForeach(keyName: String?, valueName: String): AllowedReturnArgument {
      return AllowedReturnArgument.TRUE
    }

    /**
     * False after the loop, so an empty array or one with no passing element gives false.
     */
    override fun getOuterReturnArgument(keyName: String?, valueName: String): AllowedReturnArgument {
      return AllowedReturnArgument.FALSE
    }

    override fun getFamilyName(): String {
      return PhpBundle.message("quickfix.convert.arrayany.to.loop")
    }
  }

  companion object {
    /**
     * Name matched by the visitor's global-call check.
     */
    const val ARRAY_ANY_FUNCTION = "array_any"
  }
}
