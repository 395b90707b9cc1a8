/*
 * Rewrites a return of a two-argument array-checking call, whose second argument is a callback,
 * into an equivalent foreach loop followed by a return. applyFix resolves the callback, builds the
 * loop body text with createForeachBody, wraps it with createForeach, parses it, and only then
 * replaces the return. Subclasses choose the values returned inside and after the loop through the
 * two abstract methods. They can also reshape the tested condition through
 * processCallbackCondition. Any null along the way aborts the fix before the PSI is touched.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.codeStyle.PhpArrayFilterCanBeConvertedToLoopInspection
import com.jetbrains.php.lang.inspections.codeStyle.PhpLoopCanBeConvertedToArrayMapInspection
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ForeachStatement
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.GroupStatement
import com.jetbrains.php.lang.psi.elements.PhpReturn
import com.jetbrains.php.lang.psi.elements.Statement
import one.util.streamex.StreamEx
import kotlin.math.max

abstract class PhpBaseConvertArrayCheckFunctionToLoopQuickFix : PsiUpdateModCommandQuickFix(), DumbAware {
  override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
    // The fix aborts unless the element is a call with exactly two arguments. The first is the
    // array to iterate and the second is the callback.
    val arrayCheckFunctionCall = element as? FunctionReference ?: return
    val arguments = arrayCheckFunctionCall.parameters
    if (arguments.size != 2) return
    val closure = PhpConvertArrayMapToLoopQuickFix.resolveFunction(arguments[1]) ?: return
    val statement = PhpConvertLoopToArrayMapQuickFix.unwrapGroupStatement(PhpPsiUtil.getChildByCondition<GroupStatement>(closure, GroupStatement.INSTANCEOF), 0) ?: return
    val (keyName, valueName) = getKeyAndValueNames(closure)
    val returnValueInForeach = getReturnArgumentInForeach(keyName, valueName)
    // When the callback can be called as a lambda by name, the loop calls it with the loop
    // variables instead of inlining the closure's statements.
    val foreachBody = createForeachBody(statement, keyName, valueName, if (PhpArrayFilterCanBeConvertedToLoopInspection.canBeCalledAsLambda(arguments[1])) PhpConvertArrayMapToLoopQuickFix.getFunctionName(arguments[1]) else null, returnValueInForeach) ?: return
    val foreachText = createForeach(arguments[0].text, keyName, valueName, foreachBody) ?: return
    val foreach = PhpPsiElementFactory.createFromText(project, ForeachStatement::class.java, foreachText) ?: return
    // The call must sit directly under a return, because the return is what gets replaced. This
    // check runs after all text is built but before any edit.
    val returnCall = element.parent as? PhpReturn ?: return
    val outerReturnValue = getOuterReturnArgument(keyName, valueName)
    PhpLangUtil.addCopiedCommentsBeforeElement(returnCall)
    val insertedForeach = returnCall.replace(foreach)
    // The inserted return follows the loop, so it is reached only when no iteration returned from
    // inside it.
    insertedForeach.parent.addAfter(PhpPsiElementFactory.createReturnStatement(project, outerReturnValue.toString()), insertedForeach)
  }

  /**
   * With exactly two parameters the second is the key. Otherwise the key is null and the loop has
   * no key variable. With no parameters the value variable defaults to value.
   */
  private fun getKeyAndValueNames(closure: Function): Pair<String?, String> {
    val parameters = closure.parameters
    val keyName = if (parameters.size == 2) parameters[1].name else null
    val valueName = parameters.firstOrNull{true}?.name ?: "value"

    return Pair(keyName, valueName)
  }

  /**
   * The key form is used only when both names are known. The value-only form is used when there is
   * no key.
   */
  private fun createForeach(arrayText: String, keyName: String?, valueName: String?, foreachBody: String): String? {
    return when {
      keyName != null && valueName != null -> "foreach(${arrayText} as $$keyName => $$valueName){${foreachBody}}"
      keyName == null -> "foreach(${arrayText} as $$valueName){${foreachBody}}"
      else -> null
    }
  }

  private fun createForeachBody(closureBody: GroupStatement?, keyName: String?, valueName: String, functionName: String?, returnValueIn: AllowedReturnArgument): String? {
    if (null == closureBody) return null
    val statements = closureBody.statements ?: return null
    val statementsList = statements.filterIsInstance<Statement>()
    // In the inline path, all statements but the last are copied unchanged, and the last must be a
    // return whose argument becomes the if condition. Otherwise the condition is null and the fix
    // aborts. For example, the body $n = $v * 2; return $n > 4; gives $n = $v * 2; followed by
    // if($n > 4){ return ...;}.
    return if (null == functionName) {
      val bodyText = StreamEx.of(statementsList)
        .limit(max(0, statementsList.size - 1).toLong())
        .map { it.text }
        .joining("\n")
      val lastStatement = statementsList.lastOrNull()
      val condition = (lastStatement as? PhpReturn)?.argument
      val conditionValue = processCallbackCondition(condition)?.text
      conditionValue?.let { "${bodyText}\nif(${conditionValue}){ return ${returnValueIn};}" }
    } else {
      // In the named path, the variables used in the closure decide the call arguments. A used key
      // is always passed together with the value, as name($key, $value).
      val usedVariables = PhpLoopCanBeConvertedToArrayMapInspection.collectUsedVariables(closureBody.parent, setOf())
      val isKeyUsed = keyName != null && usedVariables.remove(keyName)
      val isValueUsed = usedVariables.remove(valueName)
      var conditionValue: PsiElement? = null
      conditionValue =
        if (isKeyUsed) {
          processCallbackCondition(
            PhpPsiElementFactory.createFunctionReference(
              closureBody.project,
              "${functionName}($$keyName, $$valueName)"
            )
          )
        } else if (isValueUsed) {
          processCallbackCondition(
            PhpPsiElementFactory.createFunctionReference(
              closureBody.project,
              "${functionName}($$valueName)"
            )
          )
        } else {
          // If neither loop variable is used, no condition is produced, so the fix aborts.
          null
        }
      conditionValue?.let { "if(${it.text}){ return ${returnValueIn};}" }
    }
  }

  /**
   * Each case renders as the PHP text written after return. For example, KEY("k") becomes $k and
   * TRUE becomes true.
   */
  sealed class AllowedReturnArgument {
    data class KEY(val keyName: String) : AllowedReturnArgument() {
      override fun toString(): String = "$${keyName}"
    }
    data class VALUE(val valueName: String) : AllowedReturnArgument() {
      override fun toString(): String = "$${valueName}"
    }
    data object TRUE : AllowedReturnArgument() {
      override fun toString(): String = "true"
    }
    data object FALSE : AllowedReturnArgument() {
      override fun toString(): String = "false"
    }
    data object NULL : AllowedReturnArgument() {
      override fun toString(): String = "null"
    }
  }

  /**
   * Value returned from inside the generated loop when the condition matches
   */
  abstract fun getReturnArgumentInForeach(keyName: String?, valueName: String): AllowedReturnArgument

  /**
   * Value of the return inserted after the loop, which runs only when no iteration returned.
   */
  abstract fun getOuterReturnArgument(keyName: String?, valueName: String): AllowedReturnArgument

  /**
   * Hook for subclasses to rewrite the condition before it goes into the if. The default keeps it
   * unchanged, and returning null aborts the fix.
   */
  open fun processCallbackCondition(condition: PsiElement?): PsiElement? {
    return condition
  }
}
