/*
 * Supplies protected as the target access level for the visibility-change intention this class
 * inherits.
 */
package com.jetbrains.php.lang.intentions.changeVisibility;

import com.jetbrains.php.lang.psi.elements.PhpModifier;

import org.jetbrains.annotations.NotNull;

public final class PhpMakeProtectedIntention extends PhpChangeVisibilityIntentionBase {

  @Override
  protected @NotNull PhpModifier.Access getTargetAccess() {
    return PhpModifier.Access.PROTECTED;
  }
}
