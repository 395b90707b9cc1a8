/*
 * Configures the shared parent-element grouping rule to group usages by their enclosing Method.
 */
package com.jetbrains.php.lang.findUsages;

import com.jetbrains.php.lang.psi.elements.Method;

public final class PhpMethodGroupingRuleProvider extends PhpPsiElementParentGroupRuleProvider<Method> {
  public PhpMethodGroupingRuleProvider() {
    super(Method.class);
  }
}
