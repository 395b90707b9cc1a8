/*
 * Derives DFA variable states from PHPUnit assertions that AssertType classifies as assertEquals,
 * assertNotEquals, assertTrue, assertFalse or assertInstanceOf. computeState classifies the call
 * again and handles each kind in turn. The boolean kinds pass the first argument to performDFA.
 * The equality kinds become == or != guards. assertInstanceOf takes its class from the first
 * argument and its checked value from the second.
 */
package com.jetbrains.php.codeInsight.typeInference

import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState
import com.jetbrains.php.lang.inspections.phpunit.AssertType
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.elements.ClassConstantReference
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression

class PhpDfaStateFromPhpUnitAssertionProvider : PhpDfaStateFromAssertionProvider {

  override fun isApplicable(assertion: FunctionReference): Boolean {
    val type = AssertType.getAssertType(assertion)
    return type == AssertType.ASSERT_EQUALS
           || type == AssertType.ASSERT_NOT_EQUALS
           || type == AssertType.ASSERT_TRUE
           || type == AssertType.ASSERT_FALSE
           || type == AssertType.ASSERT_INSTANCE_OF
  }

  override fun computeState(assertion: FunctionReference,
                            analyzer: PhpDfaBaseStateConditionDFAnalyzer,
                            result: Boolean): PhpVariableDfaState? {
    val type = AssertType.getAssertType(assertion)

    val left = assertion.getParameter(0)
    if (type == AssertType.ASSERT_TRUE) {
      return analyzer.performDFA(left, result)
    }
    if (type == AssertType.ASSERT_FALSE) {
      // A holding assertFalse means the expression evaluated to false, so the outcome is negated.
      // For example, result true is analysed as false.
      return analyzer.performDFA(left, !result)
    }

    val right = assertion.getParameter(1)
    if ((type == AssertType.ASSERT_EQUALS || type == AssertType.ASSERT_NOT_EQUALS) && right != null) {
      val opType = if (type == AssertType.ASSERT_EQUALS) PhpTokenTypes.opEQUAL else PhpTokenTypes.opNOT_EQUAL
      // Both operand orders are tried, so the tracked value can be either the expected or the
      // actual argument.
      return analyzer.computeStateFromConditionalGuard(left, right, opType, result)
             ?: analyzer.computeStateFromConditionalGuard(right, left, opType, result)
    }

    // assertInstanceOf(expected class, actual value): the class comes first
    if ((left is StringLiteralExpression || left is ClassConstantReference)
        && type == AssertType.ASSERT_INSTANCE_OF
        && analyzer.needToProcessElement(right)
    ) {
      // Only a holding assertInstanceOf produces a state. A failing one returns null.
      return if (result) createInstanceOfVariableState(right, left, analyzer) else null
    }

    // Reached by equality assertions without a second argument, and by assertInstanceOf whose
    // first argument is neither a string literal nor a class constant reference.
    return null
  }
}
