/*
 * Configures the shared parent-element grouping rule for functions, passing both Function and
 * Method classes to the base.
 */
package com.jetbrains.php.lang.findUsages;

import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;

public final class PhpFunctionGroupingRuleProvider extends PhpPsiElementParentGroupRuleProvider<Function> {
  public PhpFunctionGroupingRuleProvider() {
    super(Function.class, Method.class);
  }
}
