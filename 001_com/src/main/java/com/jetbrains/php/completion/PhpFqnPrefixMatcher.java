package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.PhpLangUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Matches fully qualified names against a typed prefix that may name a namespace too ("Ns\Cl" for \Vendor\Ns\Class):
 * the short name by the wrapped matcher, the typed namespace part as the end of the name's namespace (segment by
 * segment, ignoring case).
 */
public class PhpFqnPrefixMatcher extends PrefixMatcher {
  private final PrefixMatcher myDelegate;

  public PhpFqnPrefixMatcher(@NotNull PrefixMatcher delegate) {
    super(delegate.getPrefix());
    myDelegate = delegate;
  }

  @Override
  public boolean prefixMatches(@NotNull String fqn) {
    // A leading backslash is dropped on both sides, so "\Ns\Cl" and "Ns\Cl" match alike.
    String prefix = StringUtil.trimStart(getPrefix(), "\\");
    String name = StringUtil.trimStart(fqn, "\\");
    int prefixSeparator = prefix.lastIndexOf('\\');
    // No namespace typed: only the short name is matched.
    if (prefixSeparator < 0) return myDelegate.prefixMatches(PhpLangUtil.toShortName(name));
    String typedNamespace = prefix.substring(0, prefixSeparator);
    int nameSeparator = name.lastIndexOf('\\');
    String namespace = nameSeparator < 0 ? "" : name.substring(0, nameSeparator);
    String shortName = name.substring(nameSeparator + 1);
    // Typed "Ns\Cl" matches \Vendor\Ns\Class but not \Vendor\MyNs\Class: the added backslash keeps
    // the match on segment bounds.
    boolean namespaceMatches = StringUtil.equalsIgnoreCase(namespace, typedNamespace) ||
                               StringUtil.endsWithIgnoreCase(namespace, "\\" + typedNamespace);
    // Only the text after the last typed backslash is matched against the short name.
    return namespaceMatches && myDelegate.cloneWithPrefix(prefix.substring(prefixSeparator + 1)).prefixMatches(shortName);
  }

  @Override
  public @NotNull PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
    return new PhpFqnPrefixMatcher(myDelegate.cloneWithPrefix(prefix));
  }

  @Override
  public int matchingDegree(String fqn) {
    // Ranking looks at the short name alone, so names in different namespaces rank alike.
    return myDelegate.matchingDegree(PhpLangUtil.toShortName(StringUtil.trimStart(fqn, "\\")));
  }
}
