/*
 * Flags a foreach over an array whose body is a lone if, with no else or elseif, that returns the
 * current element, followed directly by `return null`, and offers the array_find quick fix. The
 * element counts when the return gives the loop value variable, or indexes the iterated
 * expression, matched by its text, with the loop key. The fix comes from the shared check-function
 * base class; only the function name and family name are set here.
 */
package com.jetbrains.php.lang.inspections.codeStyle

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.codeStyle.PhpLoopCanBeConvertedToArrayFilterInspection.accessByVariableName
import com.jetbrains.php.lang.inspections.codeStyle.PhpLoopCanBeConvertedToArrayFilterInspection.hasName
import com.jetbrains.php.lang.inspections.codeStyle.PhpLoopCanBeConvertedToArrayFilterInspection.isVariableWithName
import com.jetbrains.php.lang.inspections.codeStyle.PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement
import com.jetbrains.php.lang.inspections.quickfix.PhpBaseConvertLoopToArrayCheckFunctionQuickFix
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression
import com.jetbrains.php.lang.psi.elements.ForeachStatement
import com.jetbrains.php.lang.psi.elements.If
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Statement
import com.jetbrains.php.lang.psi.elements.Variable
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpLoopCanBeConvertedToArrayFindInspection : PhpInspection(), DumbAware {

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP840

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpForeach(foreach: ForeachStatement) {
        if (!isForeachWithArray(foreach)) {
          return
        }
        // A foreach with no value variable, no iterated expression or no text for it is skipped,
        // because the match needs the value name and the array text.
        val forEachValueVariable = foreach.value ?: return
        val forEachArrayVariable = foreach.array ?: return
        val forEachArrayVariableText = forEachArrayVariable.text ?: return
        val foreachBody = unwrapStatement(foreach.statement)
        if (foreachBody is If && foreachBody.elseBranch == null && foreachBody.elseIfBranches.isEmpty()) {
          val ifBody = unwrapStatement(foreachBody.statement)
          // For `foreach ($items as $k => $it) { if ($it->ok) return $items[$k]; } return null;`
          // the return passes through the `$items[$k]` branch, while returning `$it` passes
          // directly.
          if (isReturnValue(ifBody,  forEachArrayVariableText ,foreach.key, forEachValueVariable.name)) {
            // Only the first Statement after the loop is inspected, and it must return an argument
            // that PhpLangUtil.isNull accepts.
            if (isReturnNull(PhpPsiUtil.getNextSiblingByCondition<Statement>(foreach, Statement.INSTANCEOF))) {
              holder.registerProblem(foreach.firstChild,
                                     PhpBundle.message("inspection.loop.can.be.converted.to.arrayfind"),
                                     PhpConvertLoopToArrayCheckFindQuickFix)
            }
          }
        }
      }
    }
  }

  /**
   * Accepts only a PhpReturn with an argument. Any other statement, a bare return, or an
   * expression other than the value variable or the keyed array access gives false.
   */
  private fun isReturnValue(statement: Statement?, arrayName: String, key: Variable?, valueName: String): Boolean {
    (statement as? PhpReturn)?.let { returnCall ->
      val element = returnCall.argument ?: return false
      // The key is required only for the array access form, so a foreach without a key can still
      // match by returning the value variable.
      if (isVariableWithName(element, valueName)) {
        return true
      }
      (element as? ArrayAccessExpression)?.let { arrayAccessExpression ->
        return key != null && hasName(arrayAccessExpression, arrayName) && accessByVariableName(arrayAccessExpression, key.name)
      }
      return false
    }
    return false
  }
  object PhpConvertLoopToArrayCheckFindQuickFix : PhpBaseConvertLoopToArrayCheckFunctionQuickFix() {
    override fun getFamilyName(): String = PhpBundle.message("quickfix.convert.loop.to.arrayfind")

    override fun getArrayFunctionName(): String = "array_find"
  }
}
