/*
 * Maps static calls on \Webmozart\Assert\Assert to DFA variable states. isApplicable requires a
 * method reference on a class reference with exactly that FQN, plus a name from
 * SUPPORTED_ASSERTIONS. computeState dispatches on that name. It takes the first argument as the
 * checked value and the second as the operand or class. Comparison assertions become ==, !=, ===
 * or !== guards, and the boolean ones call performDFA.
 */
package com.jetbrains.php.codeInsight.typeInference

import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.MethodReference

private val SUPPORTED_ASSERTIONS = setOf("true", "false", "notFalse", "eq", "notEq", "same", "notSame", "isInstanceOf")
private const val WEBMOZARTS_ASSERT_FQN = "\\Webmozart\\Assert\\Assert"

class PhpDfaStateFromWebmozartAssertionProvider : PhpDfaStateFromAssertionProvider {

  override fun isApplicable(assertion: FunctionReference): Boolean {
    return assertion is MethodReference
           && (assertion.classReference as? ClassReference)?.fqn == WEBMOZARTS_ASSERT_FQN
           && assertion.name in SUPPORTED_ASSERTIONS
  }

  override fun computeState(assertion: FunctionReference,
                            analyzer: PhpDfaBaseStateConditionDFAnalyzer,
                            result: Boolean): PhpVariableDfaState? {
    // A call with no name cannot be matched, so no state is derived.
    val assertMethodName = assertion.name ?: return null
    val variable = assertion.getParameter(0)
    val typeRef = assertion.getParameter(1)
    // isInstanceOf builds a state only when the assertion holds. No null check on the class
    // argument is needed here, because createInstanceOfVariableState returns null when it is
    // missing.
    return when (assertMethodName) {
      "isInstanceOf" -> if (result && analyzer.needToProcessElement(variable)) createInstanceOfVariableState(variable, typeRef, analyzer)
      else null
      "eq", "notEq" -> {
        // Comparison guards need a second operand; without one the result is null.
        if (typeRef == null) {
          null
        }
        else {
          val type = if (assertMethodName == "eq") PhpTokenTypes.opEQUAL else PhpTokenTypes.opNOT_EQUAL
          // If the given order yields nothing, the operands are swapped. This covers calls such as
          // Assert::same(null, $x).
          analyzer.computeStateFromConditionalGuard(variable, typeRef, type, result)
          ?: analyzer.computeStateFromConditionalGuard(typeRef, variable, type, result)
        }
      }
      "same", "notSame" -> {
        if (typeRef == null) {
          null
        }
        else {
          val type = if (assertMethodName == "same") PhpTokenTypes.opIDENTICAL else PhpTokenTypes.opNOT_IDENTICAL
          analyzer.computeStateFromConditionalGuard(variable, typeRef, type, result)
          ?: analyzer.computeStateFromConditionalGuard(typeRef, variable, type, result)
        }
      }
      "true" -> analyzer.performDFA(variable, result)
      "false" -> analyzer.performDFA(variable, !result)
      "notFalse" -> analyzer.performDFA(variable, result)
      else -> null
    }
  }
}
