// Stand-in for the platform's RegExpLanguageHost: what a host of an injected regular expression (a PHP
// preg pattern literal) tells the regular-expression support about the dialect it accepts.
package org.intellij.lang.regexp;

import org.intellij.lang.regexp.psi.RegExpBoundary;
import org.intellij.lang.regexp.psi.RegExpChar;
import org.intellij.lang.regexp.psi.RegExpGroup;
import org.intellij.lang.regexp.psi.RegExpNamedGroupRef;
import org.intellij.lang.regexp.psi.RegExpNumber;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All abstract here, while the platform's interface gives several of these methods default bodies.
 */
public interface RegExpLanguageHost {
  boolean characterNeedsEscaping(char c, boolean isInClass);

  boolean supportsPerl5EmbeddedComments();

  boolean supportsPossessiveQuantifiers();

  boolean supportsPythonConditionalRefs();

  boolean supportsNamedGroupSyntax(RegExpGroup group);

  boolean supportsNamedGroupRefSyntax(RegExpNamedGroupRef ref);

  boolean supportsExtendedHexCharacter(RegExpChar regExpChar);

  boolean isDuplicateGroupNamesAllowed(@NotNull RegExpGroup group);

  boolean isValidCategory(@NotNull String category);

  boolean supportsBoundary(RegExpBoundary boundary);

  String @NotNull [] @NotNull [] getAllKnownProperties();

  @Nullable String getPropertyDescription(@Nullable String name);

  String @NotNull [] @NotNull [] getKnownCharacterClasses();

  @Nullable Number getQuantifierValue(@NotNull RegExpNumber number);
}
