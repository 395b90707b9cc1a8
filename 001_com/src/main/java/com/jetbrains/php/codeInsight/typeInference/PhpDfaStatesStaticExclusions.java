/*
 * Holds a static, symmetric table of DFA type states that rule each other out, such as null versus
 * not-null, filled once when the class loads.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;

public final class PhpDfaStatesStaticExclusions {

  public static final MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> EXCLUDED_STATES = MultiMap.createSet();

  static {
    registerPair(PhpCompositeTypeState.NULL, PhpCompositeTypeState.NOT_NULL);
    registerPair(PhpCompositeTypeState.ALWAYS_FALSE, PhpCompositeTypeState.NOT_FALSE);
    registerPair(PhpCompositeTypeState.NOT_EMPTY_CHECK, PhpPreviousDfaBaseStateConditionDFAnalyzer.EMPTY_CHECK_STATE);
    registerPair(PhpStrictVariableDfaState.ISSET, PhpDfaBaseStateConditionDFAnalyzer.NOT_ISSET);
    registerPair(PhpCompositeTypeState.NULL, PhpCompositeTypeState.NOT_FALSE_NOT_NULL);
  }

  /**
   * Both directions are stored so a lookup by either state finds the other; the set-backed
   * multimap drops duplicates, and NULL ends up with two partners, NOT_NULL and
   * NOT_FALSE_NOT_NULL.
   */
  private static void registerPair(PhpDfaBasedTypeState f, PhpDfaBasedTypeState s) {
    EXCLUDED_STATES.putValue(f, s);
    EXCLUDED_STATES.putValue(s, f);
  }
}
