package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: StringLiteralExpression.
 */
public interface StringLiteralExpression extends PhpExpression, PsiLanguageInjectionHost {
  /**
   * Matches every string literal, quoted or heredoc, through one filter.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof StringLiteralExpression;

  /** The text between the quotes (for heredocs: the body). */
  @NotNull String getContents();

  boolean isSingleQuote();

  /**
   * getName complements this check: a heredoc or nowdoc has a label there, and a quoted string
   * gives null.
   */
  boolean isHeredoc();

  /** A heredoc's or nowdoc's label ("EOT" of "<<<'EOT'"); null for a quoted string. */
  @Nullable String getName();

  /** The range of the contents in this element's text. */
  @NotNull TextRange getValueRange();
}
