// Stand-in for the platform's DefaultRegExpPropertiesProvider: the backslash character classes common to
// regular-expression dialects, each with a description.
package org.intellij.lang.regexp;

import org.jetbrains.annotations.NotNull;

/**
 * Only character classes are offered; the platform's provider also answers Unicode property and
 * category lookups, such as isValidCategory and getPropertyDescription.
 */
public final class DefaultRegExpPropertiesProvider {
  private static final DefaultRegExpPropertiesProvider INSTANCE = new DefaultRegExpPropertiesProvider();

  private static final String[][] CHARACTER_CLASSES = {
    {"d", "digit: [0-9]"},
    {"D", "non-digit: [^0-9]"},
    {"s", "whitespace character"},
    {"S", "non-whitespace character"},
    {"w", "word character: [a-zA-Z_0-9]"},
    {"W", "non-word character"},
    {"h", "horizontal whitespace character"},
    {"H", "non-horizontal whitespace character"},
    {"v", "vertical whitespace character"},
    {"V", "non-vertical whitespace character"},
    {"R", "linebreak sequence"},
    {"X", "extended grapheme cluster"},
  };

  public static @NotNull DefaultRegExpPropertiesProvider getInstance() {
    return INSTANCE;
  }

  public String @NotNull [] @NotNull [] getKnownCharacterClasses() {
    return CHARACTER_CLASSES;
  }
}
