package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpEnumCase.
 */
public interface PhpEnumCase extends PhpClassMember, PhpAttributesOwner {

  /**
   * The expression may be null, so read it only after a null check.
   */
  @Nullable PhpExpression getExpression();

  @Nullable PhpDefaultValueDescriptor getDefaultValueDescriptor();

  /**
   * Three answers let a caller tell a certain mismatch apart from a case that could not be
   * decided.
   */
  enum MatchResult {
    MATCHES, NOT_MATCHING, UNKNOWN
  }

  /** The value of a backed enum case as it is written: its text and kind (the kinds are in PhpEnumCaseImpl). */
  interface PhpDefaultValueDescriptor {
    @NotNull String getValue();

    /** Whether an expression has the same value as this case. */
    @NotNull MatchResult match(@NotNull PsiElement expression);
  }
}
