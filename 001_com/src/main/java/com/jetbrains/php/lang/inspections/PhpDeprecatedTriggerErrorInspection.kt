/*
 * Reports the error_level argument of calls that resolve to the global trigger_error when that
 * argument evaluates to E_USER_ERROR. The visitor filters first by call name and then by resolved
 * fqn, fetches the second argument, and passes it to analyzeErrorLevelArg. A variable is traced
 * backward through control flow to its nearest preceding assignment. Any other argument goes
 * straight to isUserError, which follows constant references, class-constant references and
 * constant fields down to their values.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.AssignmentExpression
import com.jetbrains.php.lang.psi.elements.ClassConstantReference
import com.jetbrains.php.lang.psi.elements.Constant
import com.jetbrains.php.lang.psi.elements.ConstantReference
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.PhpExpression
import com.jetbrains.php.lang.psi.elements.Variable
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

/**
 * This inspection checks the function calls for trigger_error and reports the argument $error_level if it is E_USER_ERROR constant.
 *
 * The constant should be avoided because it is deprecated
 */
class PhpDeprecatedTriggerErrorInspection: PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object: PhpElementVisitor() {
      override fun visitPhpFunctionCall(reference: FunctionReference?) {
        val name = reference?.name ?: return
        if (name != "trigger_error") {
          return
        }
        // Unresolved calls, and calls resolving to a function whose fqn is not exactly
        // \trigger_error, are skipped.
        val function = reference.multiResolveStrict(Function::class.java).firstOrNull() as? Function ?: return
        if (function.fqn != "\\trigger_error") {
          return
        }
        // A call without an error_level argument reports nothing.
        val param = reference.getParameter("error_level", 1) ?: return
        if (analyzeErrorLevelArg(param)) {
          holder.registerProblem(param, PhpBundle.message("inspection.php.arg.trigger.error.is.deprecated"))
        }
      }
    }
  }

  private fun analyzeErrorLevelArg(element : PsiElement) : Boolean {
    if (element !is Variable) {
      return isUserError(element)
    }
    val foundUserError = Ref<Boolean>(false)
    val accessInstruction = PhpControlFlowUtil.getAccessInstruction(element,
                                                                    PhpAccessVariableInstruction::class.java) ?: return false
    PhpControlFlowUtil.processPreviousVariableAccesses(
      accessInstruction,
      false,
      object : PhpInstructionProcessor() {
        // Reads, and writes outside an assignment, let the walk continue. The first write inside
        // an assignment always stops it, so only the nearest preceding assignment decides the
        // result.
        override fun processAccessVariableInstruction(instruction: PhpAccessVariableInstruction): Boolean {
          if (!instruction.access.isWrite) return true
          val parentOfClass = PhpPsiUtil.getParentOfClass(instruction.anchor, AssignmentExpression::class.java)
                                        ?: return true
          if (isUserError(parentOfClass.value)) {
            foundUserError.set(true)
          }
          return false
        }
      })
    return foundUserError.get()
  }

  private fun isUserError(element: PsiElement?) : Boolean {
    if (element == null) return false
    // Text accepted by PhpType.isPrimitiveType ends the recursion with false.
    if (PhpType.isPrimitiveType(element.text)) return false
    // A constant declared as \E_USER_ERROR matches directly. Any other constant is checked through
    // its value, so const X = E_USER_ERROR also matches.
    if (element is Constant) {
      if (element.fqn == "\\E_USER_ERROR") {
        return true
      }
      return isUserError(element.value)
    }
    if (element is ConstantReference) {
      val resolved = element.resolve() ?: return false
      return isUserError(resolved)
    }
    if (element is ClassConstantReference) {
      val resolved = element.resolve() ?: return false
      return isUserError(resolved)
    }
    if (element is Field && element.isConstant) {
      return isUserError(element.defaultValue)
    }
    // Any other expression matches only by an exact text comparison with "256", without numeric
    // parsing.
    if (element is PhpExpression) {
      return element.text == "256"
    }
    return false
  }

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
    return PhpLanguageLevel.PHP840
  }
}
