/*
 * Turns a foreach whose body is a single if, together with the return right after the loop, into
 * one return of an array function called with an arrow function. applyFix finds the enclosing loop
 * and requires a return after it. It then builds the replacement through
 * createArrayCheckFunctionStatement. Afterwards it swaps the loop for the new return and deletes
 * the old one.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.codeStyle.PhpLoopCanBeConvertedToArrayMapInspection
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ForeachStatement
import com.jetbrains.php.lang.psi.elements.If
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Statement

abstract class PhpBaseConvertLoopToArrayCheckFunctionQuickFix : PsiUpdateModCommandQuickFix(), DumbAware {
  override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
    val foreach = PhpPsiUtil.getParentOfClass<ForeachStatement>(element, false, ForeachStatement::class.java) ?: return
    // Only the first statement after the loop is checked. Unless it is a return, nothing changes,
    // because that return is removed along with the loop.
    val statement = PhpPsiUtil.getNextSiblingByCondition<Statement>(foreach, Statement.INSTANCEOF)
    if (statement !is PhpReturn) return
    val arrayCheckFunctionStatement = createArrayCheckFunctionStatement(project, foreach, getArrayFunctionName()) ?: return
    PhpLangUtil.addCopiedCommentsBeforeElement(foreach)
    foreach.replace(arrayCheckFunctionStatement)
    statement.delete()
  }

  /**
   * Name of the PHP function written into the generated call.
   */
  abstract fun getArrayFunctionName(): String

  /**
   * Hook to rewrite the if condition before it becomes the arrow function body. Returning null
   * aborts the fix.
   */
  open fun processCallbackCondition(condition: PsiElement): PsiElement? {
    return condition
  }

  protected fun createArrayCheckFunctionStatement(project: Project, foreach: ForeachStatement, functionName: String): Statement? {
    val array = foreach.array ?: return null
    val statement = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.statement)
    // The unwrapped loop body must be an If. Its possibly rewritten condition is used as the arrow
    // function body as is.
    val conditionElement = ((statement as? If)?.condition)?.let { processCallbackCondition(it) } ?: return null
    val keyName = foreach.key?.name
    // A loop without a value variable cannot be converted, while the key is optional.
    val valueName = foreach.value?.name ?: return null
    val usedVariables = PhpLoopCanBeConvertedToArrayMapInspection.collectUsedVariables(conditionElement, setOf())
    // The callback receives the value first, so a used key requires the value parameter as well
    val isKeyUsed = keyName != null && usedVariables.remove(keyName)
    val isValueUsed = isKeyUsed || usedVariables.remove(valueName)
    val arrayFunctionText = createArrayCheckFunctionText(functionName, array.text, valueName, keyName, conditionElement.text, isKeyUsed, isValueUsed)

    return PhpPsiElementFactory.createReturnStatement(project, arrayFunctionText)
  }

  /**
   * Example: functionName f, array $items, value v, key k, condition $k > 0 with the key used
   * gives f($items, fn($v, $k) => $k > 0).
   */
  private fun createArrayCheckFunctionText(functionName: String,
                                           arrayName: String,
                                           valueName: String,
                                           keyName: String?,
                                           conditionValue: String,
                                           isKeyUsed: Boolean,
                                           isValueUsed: Boolean): String {
    val closureParameters =
      when {
        isKeyUsed && isValueUsed -> "$$valueName, $$keyName"
        isKeyUsed -> "$$keyName"
        isValueUsed -> "$$valueName"
        else -> ""
      }
    return String.format("%s(%s, fn(%s) => %s)", functionName, arrayName, closureParameters, conditionValue)
  }
}
