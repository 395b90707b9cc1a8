package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.cast;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpDfaBasedNamedValueAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks the state of a tracked value cast to a type, such as (int)$a, keyed by the cast and the value's name.
 */
public class PhpDfaBasedTypeCastAnalyzerProcessor extends PhpDfaBasedNamedValueAnalyzerProcessor {
  public PhpDfaBasedTypeCastAnalyzerProcessor(boolean reverseBinaryExpression) {
    // States are keyed by computeCastName, so only a cast of a tracked value gets a state; every
    // other element yields null and is not tracked here.
    super(reverseBinaryExpression, PhpDfaBasedTypeCastAnalyzerProcessor::computeCastName);
  }

  /** The state name of a cast of a tracked value (its argument info's name), null for anything else. */
  public static @Nullable String computeCastName(@Nullable PsiElement element) {
    PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(element, false);
    // Any other kind of argument info, such as a constant reference, gives null, so it is never
    // taken for a cast.
    return info instanceof PhpStateArgumentInfo.PhpTypeCastArgumentInfo ? info.getArgumentName() : null;
  }
}
