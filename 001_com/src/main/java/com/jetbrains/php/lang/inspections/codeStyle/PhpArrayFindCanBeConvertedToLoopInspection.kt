/*
 * Flags calls to the global function array_find whose callback passes the shared closure check,
 * and offers a quick fix that rewrites the call as a loop. The visitor filters each function call
 * first by name, then by isValidArrayCheckFunctionClosure, and only then registers a problem that
 * carries the fix object. The fix object tells the base quick fix what each return statement of
 * the generated code should hand back.
 */
package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertArrayCheckFunctionToLoopQuickFix
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertArrayCheckFunctionToLoopQuickFix.AllowedReturnArgument
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertArrayCheckFunctionToLoopQuickFix.AllowedReturnArgument.NULL
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertArrayCheckFunctionToLoopQuickFix.AllowedReturnArgument.VALUE
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import org.jetbrains.annotations.Nls

class PhpArrayFindCanBeConvertedToLoopInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpFunctionCall(arrayFindCall: FunctionReference) {
        // The cheap name check runs before the callback check, so unrelated calls never reach the
        // closure analysis.
        if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(arrayFindCall, ARRAY_FIND_FUNCTION)) return
        if (!arrayFindCall.isValidArrayCheckFunctionClosure()) return
        holder.registerProblem(
          arrayFindCall,
          PhpBundle.message("inspection.arrayfind.can.be.converted.to.loop"),
          PhpConvertArrayFindToLoopQuickFix,
        )
      }
    }
  }

  /**
   * The inspection is offered only at PHP 8.4 and later, where array_find exists.
   */
  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
    return PhpLanguageLevel.PHP840
  }

  companion object {
    @NlsSafe
    const val ARRAY_FIND_FUNCTION = "array_find"
  }

  object PhpConvertArrayFindToLoopQuickFix : PhpBaseConvertArrayCheckFunctionToLoopQuickFix() {
    /**
     * Inside the loop, a match returns the current value, which is what array_find yields for the
     * first element that passes.
     */
    override fun getReturnArgumentInForeach(keyName: String?, valueName: String): AllowedReturnArgument = VALUE(valueName)

    /**
     * When the loop ends with no match, null is returned, as array_find does.
     */
    override fun getOuterReturnArgument(keyName: String?, valueName: String): AllowedReturnArgument = NULL
    @Nls
    override fun getFamilyName(): String = PhpBundle.message("quickfix.convert.arrayfind.to.loop")
  }
}
