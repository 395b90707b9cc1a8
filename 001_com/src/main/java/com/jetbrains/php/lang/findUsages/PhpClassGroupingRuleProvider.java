/*
 * Passes PhpClass to PhpPsiElementParentGroupRuleProvider as the element type used for grouping.
 */
package com.jetbrains.php.lang.findUsages;

import com.jetbrains.php.lang.psi.elements.PhpClass;

public final class PhpClassGroupingRuleProvider extends PhpPsiElementParentGroupRuleProvider<PhpClass> {
  public PhpClassGroupingRuleProvider() {
    super(PhpClass.class);
  }
}
