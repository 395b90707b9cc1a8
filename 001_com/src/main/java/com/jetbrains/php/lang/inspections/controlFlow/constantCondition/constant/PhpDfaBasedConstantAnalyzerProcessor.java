package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.constant;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpDfaBasedNamedValueAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks the state of a named constant or class constant (not true, false or null), keyed by its signature.
 */
public class PhpDfaBasedConstantAnalyzerProcessor extends PhpDfaBasedNamedValueAnalyzerProcessor {
  public PhpDfaBasedConstantAnalyzerProcessor(boolean reverseBinaryExpression) {
    super(reverseBinaryExpression, PhpDfaBasedConstantAnalyzerProcessor::computeConstantName);
  }

  /**
   * The state name of a named constant or class constant (its argument info's name), or null for anything else (true,
   * false and null included).
   */
  public static @Nullable String computeConstantName(@Nullable PsiElement element) {
    // true, false and null are literals, not constants to track. They are ruled out before the
    // info is built, so they never get a state.
    if (PhpLangUtil.isTrue(element) || PhpLangUtil.isFalse(element) || PhpLangUtil.isNull(element)) return null;
    PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(element, false);
    // Only a constant-reference info gives a name; a cast or any other info gives null.
    return info instanceof PhpStateArgumentInfo.PhpConstantReferenceArgumentInfo ? info.getArgumentName() : null;
  }
}
