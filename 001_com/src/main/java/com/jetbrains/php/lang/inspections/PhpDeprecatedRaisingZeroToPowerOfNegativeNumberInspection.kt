/*
 * Reports PHP expressions that raise zero to a negative power, covering the ** operator, the **=
 * self-assignment, and calls that resolve to the global pow or fpow. Each visitor callback picks
 * out the base and exponent and passes them to checkExpression, which registers a problem only
 * when the base tests as zero and the exponent tests as a negative integer. Literals are judged
 * from their text, while constant and class-constant references are followed to their declared
 * values. Variables are traced backward through control flow to the assignments that reach them. A
 * null-typed value counts both as zero and as negative.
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
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.AssignmentExpression
import com.jetbrains.php.lang.psi.elements.BinaryExpression
import com.jetbrains.php.lang.psi.elements.ClassConstantReference
import com.jetbrains.php.lang.psi.elements.Constant
import com.jetbrains.php.lang.psi.elements.ConstantReference
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.PhpExpression
import com.jetbrains.php.lang.psi.elements.PhpTypedElement
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression
import com.jetbrains.php.lang.psi.elements.Variable
import com.jetbrains.php.lang.psi.elements.impl.ClassConstImpl
import com.jetbrains.php.lang.psi.elements.impl.ParenthesizedExpressionImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpExpressionImpl
import com.jetbrains.php.lang.psi.elements.impl.UnaryExpressionImpl
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

/**
 * This inspection checks the expressions with exponentiation operators or pow/fpow function.
 *
 * The base must be a zero (0) and the exponent must be a negative integer.
 */
class PhpDeprecatedRaisingZeroToPowerOfNegativeNumberInspection: PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpBinaryExpression(expression: BinaryExpression) {
        // Only the ** operator is checked; every other binary operator returns at once.
        if (expression.operationType != PhpTokenTypes.opEXP) {
          return
        }
        checkExpression(expression.leftOperand, expression.rightOperand, expression, holder)
      }

      override fun visitPhpSelfAssignmentExpression(expression: SelfAssignmentExpression) {
        // For $x **= $y the variable is the base and the assigned value is the exponent.
        if (expression.operationType != PhpTokenTypes.opEXP_ASGN) {
          return
        }
        checkExpression(expression.variable, expression.value, expression, holder)
      }

      override fun visitPhpFunctionCall(reference: FunctionReference) {
        val name = reference.name ?: return
        if (name != "pow" && name != "fpow") {
          return
        }
        // Either operand can be null when the call has too few arguments, and checkExpression then
        // returns without reporting.
        val lefOperand: PsiElement? = reference.getParameter("num", 0)
        val rightOperant: PsiElement? = reference.getParameter("exponent", 1)
        // Matching the name is not enough, because the call must resolve to a function whose fqn,
        // with outer backslashes trimmed, is exactly pow or fpow. Unresolved calls and functions
        // in a namespace, such as Foo\pow, are therefore skipped.
        val function = reference.multiResolveStrict(Function::class.java).firstOrNull() as? Function ?: return
        if (!function.fqn.trim('\\').equals("pow") && !function.fqn.trim('\\').equals("fpow")) {
          return
        }
        checkExpression(lefOperand, rightOperant, reference, holder)
      }
    }
  }

  private fun checkExpression(left: PsiElement?, right: PsiElement?, expression: PhpExpression, holder: ProblemsHolder) {
    // Each operand loses one level of parentheses before it is tested.
    val leftOperand = unparenthesize(left) ?: return
    val rightOperand = unparenthesize(right) ?: return
    if (isPsiElementIsZero(leftOperand) && isPsiElementIsNegativeInteger(rightOperand)) {
      holder.registerProblem(expression, PhpBundle.message("inspection.php.raising.zero.to.the.power.of.negative.number.is.deprecated"))
    }
  }

  private fun unparenthesize(element: PsiElement?): PsiElement? = when (element) {
    is ParenthesizedExpressionImpl -> element.extract()
    else -> element
  }

  /**
   * Two flags collect evidence about the exponent, and a leading unary minus is peeled off first.
   * For -2, lookingForPositiveInteger is true and the operand 2 sets mightBePositive, so the
   * result is true. For -$n, the variable $n is traced instead.
   */
  private fun isPsiElementIsNegativeInteger(element: PsiElement): Boolean {
    val mightBePositive = Ref<Boolean>(false)
    val mightBeNegative = Ref<Boolean>(false)
    val lookingForPositiveInteger = element is UnaryExpressionImpl && PhpPsiUtil.isOfType(element.operation, PhpTokenTypes.opMINUS)
    val value = if (lookingForPositiveInteger) (element as UnaryExpressionImpl).lastChild else element
    // A non-variable operand is decided from its own text or from the constant it resolves to,
    // with no flow analysis.
    if (value !is Variable) {
      checkPsiElementForInteger(mightBePositive, mightBeNegative, value)
      return lookingForPositiveInteger && mightBePositive.get() || mightBeNegative.get()
    }
    // A variable with no access instruction is not reported.
    val accessInstruction = PhpControlFlowUtil.getAccessInstruction(value,
                                                                    PhpAccessVariableInstruction::class.java) ?: return false
    PhpControlFlowUtil.processPreviousVariableAccesses(
      accessInstruction,
      false,
      object : PhpInstructionProcessor() {
        // Reads, and writes outside an assignment, let the backward walk continue. The walk stops
        // at the first assignment whose value sets either flag.
        override fun processAccessVariableInstruction(instruction: PhpAccessVariableInstruction): Boolean {
          val access = instruction.access
          if (!access.isWrite) return true
          val parentOfClass = PhpPsiUtil.getParentOfClass(instruction.anchor, AssignmentExpression::class.java)
                                        ?: return true
          checkPsiElementForInteger(mightBePositive, mightBeNegative, parentOfClass.value)
          return !mightBePositive.get() && !mightBeNegative.get()
        }
      })

    // A positive value counts only when it is negated by the peeled unary minus, while a negative
    // or null-typed value counts on its own.
    return lookingForPositiveInteger && mightBePositive.get() || mightBeNegative.get()
  }

  /**
   * Sets at most one flag per call. It checks the null type first, then a negative integer, then a
   * positive integer, and finally follows constant references recursively. References whose text
   * PhpType.isPrimitiveType accepts are never resolved.
   */
  private fun checkPsiElementForInteger(mightBePositive: Ref<Boolean>, mightBeNegative: Ref<Boolean>, element: PsiElement?) {
    val value = unparenthesize(element) ?: return
    if (value is PhpTypedElement && value.globalType.types.contains("\\null")) {
      mightBeNegative.set(true)
      return
    }
    if (isNegativeInteger(value)) {
      mightBeNegative.set(true)
      return
    }
    if (isInteger(value)) {
      mightBePositive.set(true)
      return
    }
    if (value is ConstantReference) {
      if (PhpType.isPrimitiveType(value.text)) return
      val constant = value.resolve() as? Constant ?: return
      checkPsiElementForInteger(mightBePositive, mightBeNegative, constant.value)
    }
    else if (value is ClassConstantReference) {
      val impl = value.resolve() as? ClassConstImpl ?: return
      checkPsiElementForInteger(mightBePositive, mightBeNegative, impl.defaultValue)
    }
  }

  /**
   * Accepts a unary minus over an integer, or text that starts with "-" and parses as an integer,
   * so '-3' becomes -3 and counts.
   */
  private fun isNegativeInteger(value: PsiElement): Boolean {
    if (value is UnaryExpressionImpl && PhpPsiUtil.isOfType(value.operation, PhpTokenTypes.opMINUS)) {
      val lastChild = value.lastChild
      if (isInteger(lastChild)) return true
    }
    return isIntegerFromString(value, lookingForPositiveInteger = false)
  }

  private fun isInteger(value: PsiElement): Boolean {
    // A numeric token in last position counts without parsing; any other element falls back to
    // parsing its text.
    if (value is PhpExpressionImpl && PhpPsiUtil.isOfType(value.lastChild, PhpTokenTypes.tsNUMBERS)) return true
    return isIntegerFromString(value, lookingForPositiveInteger = true)
  }

  /**
   * Quotes are trimmed from both ends and one leading plus is removed before Integer.decode. For
   * example, "'+0x10'" becomes "0x10", which decodes to 16 and gives true. Text such as "abc", or
   * a number outside the int range, throws NumberFormatException and gives false.
   */
  private fun isIntegerFromString(value: PsiElement, lookingForPositiveInteger: Boolean): Boolean {
    var text = value.text.trim('"', '\'')
    if (lookingForPositiveInteger == false && !text.startsWith("-")) return false
    if (text.isNotEmpty() && text.first() == '+') text = text.substring(1)
    try {
      java.lang.Integer.decode(text)
      return true
    }
    catch (e1: NumberFormatException) {
      return false
    }
  }

  /**
   * A variable whose global type includes null counts as zero straight away. Otherwise its earlier
   * assignments are searched for a zero value.
   */
  private fun isPsiElementIsZero(value: PsiElement): Boolean {
    if (value !is Variable) {
      return isZero(value)
    }
    if (value.globalType.types.contains("\\null")) return true
    val accessInstruction = PhpControlFlowUtil.getAccessInstruction(value,
                                                                    PhpAccessVariableInstruction::class.java) ?: return false
    val foundZero = Ref<Boolean>(false)
    PhpControlFlowUtil.processPreviousVariableAccesses(
      accessInstruction,
      false,
      object : PhpInstructionProcessor() {
        // Each reached assignment overwrites foundZero, and the walk stops at the first zero. The
        // result is therefore true exactly when some assignment visited on the backward walk
        // assigns zero.
        override fun processAccessVariableInstruction(instruction: PhpAccessVariableInstruction): Boolean {
          val access = instruction.access
          if (!access.isWrite) return true
          val parentOfClass = PhpPsiUtil.getParentOfClass(instruction.anchor, AssignmentExpression::class.java)
                                        ?: return true
          foundZero.set(isZero(parentOfClass.value))
          return !foundZero.get()
        }
      })
    return foundZero.get()
  }

  /**
   * The text is trimmed of quotes, plus and minus signs before it is compared with "0", so 0, -0,
   * '0' and "+0" match but 00 does not. Null-typed values also count as zero, and constants are
   * followed recursively to their values.
   */
  internal fun isZero(element: PsiElement?): Boolean {
    val value = unparenthesize(element) ?: return false
    if (value.text.trim('"', '+', '\'', '-') == "0") return true
    if (value is PhpTypedElement && value.globalType.types.contains("\\null")) return true
    if (value is ConstantReference) {
      val constant = value.resolve() as? Constant ?: return false
      return isZero(constant.value)
    }
    else if (value is ClassConstantReference) {
      val impl = value.resolve() as? ClassConstImpl ?: return false
      return isZero(impl.defaultValue)
    }
    return false
  }

  /**
   * Reports PHP840 as the minimum supported language level.
   */
  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
    return PhpLanguageLevel.PHP840
  }
}
