/*
 * Stores a trait use rule from a class body: the trait names it involves, the method FQNs it
 * overrides, and a short of flags that encodes the access level and whether the rule resolves a
 * conflict. packFlags builds that short from the syntax element, and getAccess and
 * isConflictResolution decode it, so both sides must use the same masks.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpTraitUseRuleStubImpl extends PhpNamedTypedStubBase<PhpTraitUseRule> implements PhpTraitUseRuleStub {
  private static final byte CONFLICT_RESOLUTION = 1;
  private static final byte PRIVATE = 1 << 1;
  private static final byte PROTECTED = 1 << 2;
  private static final byte PUBLIC = 1 << 3;
  private final String[] myTraitNames;
  private final String[] myOverriddenMethodFQNs;

  public PhpTraitUseRuleStubImpl(StubElement parent, final @NotNull IElementType elementType, final StringRef name,
                                 short flags, PhpType type, String[] traitNames, String[] overriddenMethodFQNs) {
    super(parent, elementType, name, type, flags, null);
    myTraitNames = traitNames;
    myOverriddenMethodFQNs = overriddenMethodFQNs;
  }

  /**
   * Checks PRIVATE before PROTECTED and falls back to public when neither bit is set, so flags
   * that carry no access bit read as public.
   */
  @Override
  public @NotNull PhpModifier.Access getAccess() {
    if ((myFlags & PRIVATE) != 0) {
      return PhpModifier.Access.PRIVATE;
    }
    else if ((myFlags & PROTECTED) != 0) {
      return PhpModifier.Access.PROTECTED;
    }

    return PhpModifier.Access.PUBLIC;
  }

  @Override
  public boolean isConflictResolution() {
    return (myFlags & CONFLICT_RESOLUTION) != 0;
  }

  @Override
  public String[] getTraitNames() {
    return myTraitNames;
  }

  @Override
  public String[] getOverriddenMethodFQNs() {
    return myOverriddenMethodFQNs;
  }

  public static short packFlags(final @NotNull PhpTraitUseRule psi) {
    short f = packDocCommentPresence(psi);
    final PhpModifier.Access access = psi.getAccess();
    if (access == PhpModifier.Access.PRIVATE) {
      f |= PRIVATE;
    }
    if (access == PhpModifier.Access.PROTECTED) {
      f |= PROTECTED;
    }
    if (access == PhpModifier.Access.PUBLIC) {
      f |= PUBLIC;
    }
    // An insteadof rule, which picks one trait's method over another's, sets the
    // CONFLICT_RESOLUTION bit, 1.
    if (psi.isInsteadOf()) {
      f |= CONFLICT_RESOLUTION;
    }
    return f;
  }
}
