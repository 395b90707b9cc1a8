/*
 * The delegate only ever sees the last segment of each namespace name, both when matching and when
 * ranking. Cloning with a new prefix wraps a clone of the delegate, so the segment rule carries
 * over.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.PhpLangUtil;

import org.jetbrains.annotations.NotNull;

/** Matches namespace names (\A\B) by their last segment against the wrapped matcher's prefix. */
public class PhpNamespacePrefixMatcher extends PrefixMatcher {
  private final PrefixMatcher myDelegate;

  public PhpNamespacePrefixMatcher(@NotNull PrefixMatcher delegate) {
    super(delegate.getPrefix());
    myDelegate = delegate;
  }

  @Override
  public boolean prefixMatches(@NotNull String namespaceFqn) {
    // The trailing backslash is dropped before the short name is taken, so \A\B\ and \A\B are
    // matched alike.
    return myDelegate.prefixMatches(PhpLangUtil.toShortName(StringUtil.trimEnd(namespaceFqn, "\\")));
  }

  @Override
  public @NotNull PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
    // The wrapper is kept around the cloned delegate, so a prefix changed while completing still
    // matches by the last segment.
    return new PhpNamespacePrefixMatcher(myDelegate.cloneWithPrefix(prefix));
  }

  @Override
  public int matchingDegree(String namespaceFqn) {
    return myDelegate.matchingDegree(PhpLangUtil.toShortName(StringUtil.trimEnd(namespaceFqn, "\\")));
  }
}
