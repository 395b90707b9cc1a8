/*
 * Turns static calls on the Beberlei \Assert\Assertion class into DFA variable states.
 * isApplicable accepts only a method reference whose class reference has exactly that FQN and
 * whose name is in SUPPORTED_ASSERTIONS. computeState then switches on the method name. It reads
 * the first argument as the checked value and the second as the comparison operand or class.
 * Equality and identity assertions become ==, !=, === or !== guards for the analyzer, and true and
 * false go straight to performDFA.
 */
package com.jetbrains.php.codeInsight.typeInference

import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.MethodReference

private val SUPPORTED_ASSERTIONS = setOf("eq", "false", "notEq", "notSame", "same", "true", "isInstanceOf")
private const val BEBERLEI_ASSERT_FQN = "\\Assert\\Assertion"

class PhpDfaStateFromBeberleiAssertionProvider : PhpDfaStateFromAssertionProvider {

  override fun isApplicable(assertion: FunctionReference): Boolean {
    return assertion is MethodReference
           && (assertion.classReference as? ClassReference)?.fqn == BEBERLEI_ASSERT_FQN
           && assertion.name in SUPPORTED_ASSERTIONS
  }

  override fun computeState(assertion: FunctionReference,
                            analyzer: PhpDfaBaseStateConditionDFAnalyzer,
                            result: Boolean): PhpVariableDfaState? {
    // A call with no name cannot be matched to any branch, so no state is derived.
    val assertMethodName = assertion.name ?: return null
    val variable = assertion.getParameter(0)
    val typeRef = assertion.getParameter(1)
    // isInstanceOf narrows only when the assertion holds and the analyzer wants to track the first
    // argument. A failing assertion gives no state.
    return when (assertMethodName) {
      "isInstanceOf" -> if (result && typeRef != null && analyzer.needToProcessElement(variable)) createInstanceOfVariableState(
        variable, typeRef, analyzer
      )
      else null
      "eq", "notEq" -> {
        // A comparison guard needs both operands, so a missing second argument yields null.
        if (typeRef == null) {
          null
        }
        else {
          val type = if (assertMethodName == "eq") PhpTokenTypes.opEQUAL else PhpTokenTypes.opNOT_EQUAL
          // If the first operand order yields no state, the operands are swapped. This way
          // Assertion::eq(null, $x) can still narrow $x.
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
      else -> null
    }
  }
}
