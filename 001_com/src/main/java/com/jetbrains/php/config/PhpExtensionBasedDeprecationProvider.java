/*
 * Decides whether PHP named elements are deprecated or available by parsing a version string as a
 * language level and comparing it with the project's configured level. isNotAvailable may also
 * accept a level implied by data-flow conditions at the place of use.
 */
package com.jetbrains.php.config;

import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.inspections.PhpLanguageLevelDfaProcessor;
import com.jetbrains.php.lang.psi.PhpDeprecationProvider;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExtensionBasedDeprecationProvider implements PhpDeprecationProvider {

  @Override
  public boolean isDeprecated(@NotNull PhpNamedElement element, @NotNull String version) {
    PhpLanguageLevel deprecatedSince = PhpLanguageLevel.parse(version);
    // A version that fails to parse falls back to the default level, so the element counts as
    // deprecated whenever the project is at least at that level.
    return getLanguageLevel(element).isAtLeast(ObjectUtils.notNull(deprecatedSince, PhpLanguageLevel.DEFAULT));
  }

  @NotNull
  private static PhpLanguageLevel getLanguageLevel(@NotNull PhpNamedElement element) {
    return PhpLanguageLevel.current(element.getProject());
  }

  @Override
  public boolean isNotAvailable(@Nullable final PsiElement context, @NotNull PhpNamedElement element, @NotNull String version) {
    PhpLanguageLevel availableSince = PhpLanguageLevel.parse(version);
    if (availableSince != null && !getLanguageLevel(element).isAtLeast(availableSince)) {
      if (context != null) {
        // Even when the project level is too low, the element counts as available if the data-flow
        // conditions at the context imply a high enough level.
        final PhpLanguageLevel languageLevelDfa = PhpLanguageLevelDfaProcessor.getCurrentLanguageLevelFromDFAConditions(context);
        return languageLevelDfa == null || !languageLevelDfa.isAtLeast(availableSince);
      }
      return true;
    }
    return false;
  }

  public boolean isAvailable(@NotNull PhpNamedElement element) {
    return PhpExtensionsManager.getExtensionName(element) != null;
  }
}
