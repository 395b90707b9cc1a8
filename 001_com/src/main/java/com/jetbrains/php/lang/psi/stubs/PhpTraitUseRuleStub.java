package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import org.jetbrains.annotations.NotNull;

/**
 * The stub of a trait use rule (insteadof or as).
 */
public interface PhpTraitUseRuleStub extends PhpNamedTypedStub<PhpTraitUseRule> {
  /**
   * Never null; callers need no check.
   */
  @NotNull PhpModifier.Access getAccess();

  boolean isConflictResolution();

  String[] getTraitNames();

  String[] getOverriddenMethodFQNs();
}
