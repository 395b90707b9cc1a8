package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * A rule in a trait use block: "A::m insteadof B" or "A::m as [visibility] alias".
 */
public interface PhpTraitUseRule extends PhpNamedElement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpTraitUseRule;

  /** The trait method the rule names. */
  @Nullable Method getOriginal();

  /**
   * The reference as written. It may be null, so check it before resolving.
   */
  @Nullable MethodReference getOriginalReference();

  /** The alias name of an "as" rule, null for "insteadof". */
  @Nullable String getAlias();

  /**
   * True for an "insteadof" rule, for which getAlias gives null.
   */
  boolean isInsteadOf();

  /** The method the rule makes (the alias), or the one it picks. */
  @Nullable Method getMethod();

  @NotNull Collection<String> getOverriddenMethodFqns();

  @NotNull PhpModifier.Access getAccess();

  /**
   * Never null, so callers can loop over the trait names without a check.
   */
  String @NotNull [] getTraitNames();

  /** The traits named after "insteadof". */
  @NotNull Collection<ClassReference> getOverrides();
}
