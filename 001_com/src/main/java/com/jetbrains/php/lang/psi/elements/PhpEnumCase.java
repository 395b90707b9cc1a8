package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpEnumCase.
 */
public interface PhpEnumCase extends PhpClassMember, PhpAttributesOwner {

  @Nullable PhpExpression getExpression();

  @Nullable PhpDefaultValueDescriptor getDefaultValueDescriptor();

  enum MatchResult {
    MATCHES, NOT_MATCHING, UNKNOWN
  }

  /** The value of a backed enum case as it is written: its text and kind. */
  sealed interface PhpDefaultValueDescriptor permits PhpIntDefaultValueDescriptor, PhpStringDefaultValueDescriptor, PhpUnknownDefaultValueDescriptor {
    @NotNull String getValue();

    /** Whether an expression has the same value as this case. */
    default @NotNull MatchResult match(@NotNull PsiElement expression) {
      if (this instanceof PhpUnknownDefaultValueDescriptor) return MatchResult.UNKNOWN;
      String text = expression instanceof StringLiteralExpression ? ((StringLiteralExpression)expression).getContents() : expression.getText();
      if (this instanceof PhpStringDefaultValueDescriptor != expression instanceof StringLiteralExpression) return MatchResult.NOT_MATCHING;
      return getValue().equals(text) ? MatchResult.MATCHES : MatchResult.NOT_MATCHING;
    }
  }

  record PhpIntDefaultValueDescriptor(@NotNull String value) implements PhpDefaultValueDescriptor {
    @Override
    public @NotNull String getValue() {
      return value;
    }
  }

  record PhpStringDefaultValueDescriptor(@NotNull String value, boolean isSingleQuote) implements PhpDefaultValueDescriptor {
    @Override
    public @NotNull String getValue() {
      return value;
    }
  }

  record PhpUnknownDefaultValueDescriptor(@NotNull String value) implements PhpDefaultValueDescriptor {
    @Override
    public @NotNull String getValue() {
      return value;
    }
  }
}
