/*
 * Builds an instanceof DFA state for a variable from a class-reference argument; the PHPUnit,
 * Beberlei and Webmozart assertion providers share it. It returns null if either element is
 * missing or no class name can be inferred.
 */
@file:JvmName("PhpDfaStateFromAssertionProviderKt")

package com.jetbrains.php.codeInsight.typeInference

import com.intellij.psi.PsiElement
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState

fun createInstanceOfVariableState(variable: PsiElement?,
                                  classReference: PsiElement?,
                                  analyzer: PhpDfaBaseStateConditionDFAnalyzer): PhpVariableDfaState? {
  if (variable == null || classReference == null) {
    return null
  }
  val classFqn = PhpTypeConditionDFAnalyzer.inferClassName(classReference)
  val newState = if (classFqn == null) null else PhpInstanceofTypeState.createInstance(variable.project, classFqn, analyzer.myGlobal)
  // The inferred class name becomes a PhpInstanceofTypeState, which the analyzer then binds to the
  // given variable.
  return newState?.let { analyzer.createState(variable, it) }
}
