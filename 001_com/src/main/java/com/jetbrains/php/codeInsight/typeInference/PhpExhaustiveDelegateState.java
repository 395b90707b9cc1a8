package com.jetbrains.php.codeInsight.typeInference;

import org.jetbrains.annotations.NotNull;

/**
 * Several states that all hold for one value at once and together describe it (its type and its
 * int range, the states of a chained assignment): a state met later is compared with each of them.
 */
public class PhpExhaustiveDelegateState extends PhpDfaDelegateBasedTypeState {
  /**
   * The name identifies the combination; every delegate describes the same single value.
   */
  public PhpExhaustiveDelegateState(@NotNull String name, PhpDfaBasedTypeState... delegates) {
    super(name, delegates);
  }
}
