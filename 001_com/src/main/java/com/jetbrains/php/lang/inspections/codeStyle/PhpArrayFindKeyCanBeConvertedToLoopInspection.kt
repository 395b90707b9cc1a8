/*
 * Flags calls to the global function array_find_key whose callback passes
 * isValidArrayCheckFunctionClosure, and offers a quick fix that rewrites them as a loop. It
 * follows the same visitor path as the array_find inspection: name check first, then the callback
 * check, then problem registration. Only the quick fix differs, returning the key of the matching
 * element rather than its value.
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
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertArrayCheckFunctionToLoopQuickFix.AllowedReturnArgument.KEY
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertArrayCheckFunctionToLoopQuickFix.AllowedReturnArgument.NULL
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import org.jetbrains.annotations.Nls

class PhpArrayFindKeyCanBeConvertedToLoopInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpFunctionCall(arrayFindKeyCall: FunctionReference) {
        if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(arrayFindKeyCall, ARRAY_FIND_KEY_FUNCTION)) return
        if (!arrayFindKeyCall.isValidArrayCheckFunctionClosure()) return
        holder.registerProblem(
          arrayFindKeyCall,
          PhpBundle.message("inspection.arrayfindkey.can.be.converted.to.loop"),
          PhpConvertArrayFindKeyToLoopQuickFix,
        )
      }
    }
  }

  /**
   * The inspection is offered only from PHP 8.4, the level that introduced array_find_key.
   */
  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
    return PhpLanguageLevel.PHP840
  }

  companion object {
    /**
     * This constant is also the name the visitor matches, and it is marked NlsSafe because a PHP
     * function name is not translated.
     */
    @NlsSafe
    const val ARRAY_FIND_KEY_FUNCTION = "array_find_key"
  }

  object PhpConvertArrayFindKeyToLoopQuickFix : PhpBaseConvertArrayCheckFunctionToLoopQuickFix() {
    /**
     * A match inside the loop returns the key variable. When keyName is null, NULL is used
     * instead, so the generated loop returns null there as well.
     */
    override fun getReturnArgumentInForeach(keyName: String?, valueName: String): AllowedReturnArgument
      = if (keyName != null) KEY(keyName) else NULL

    /**
     * After the loop, null is returned for no match, as array_find_key does.
     */
    override fun getOuterReturnArgument(keyName: String?, valueName: String): AllowedReturnArgument = NULL

    @Nls
    override fun getFamilyName(): String = PhpBundle.message("quickfix.convert.arrayfindkey.to.loop")
  }
}
