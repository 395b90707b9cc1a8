/*
 * Injects whatever language the user has temporarily assigned to a PHP string host, as kept in the
 * IntelliLang temporary places registry. doGetInjectedLanguage reads that registry, and
 * processInjectedResult also registers the registry's injection support for the host before the
 * usual handling.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.util.CachedValue;

import java.util.Map;

import org.intellij.plugins.intelliLang.inject.InjectedLanguage;
import org.intellij.plugins.intelliLang.inject.InjectorUtils;
import org.intellij.plugins.intelliLang.inject.TemporaryPlacesRegistry;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTemporaryInjector extends PhpInjectorBase {
  /**
   * Cache key for this injector, kept apart from the other injectors' keys.
   */
  private static final Key<CachedValue<Map<Pair<String, Boolean>, Pair<PsiElement, Language>>>> KEY =
    Key.create("php.field.injections.from.usages.temporary");

  @Override
  protected void processInjectedResult(PhpInjectionUtil.InjectionResult result, @NotNull PsiElement context) {
    TemporaryPlacesRegistry registry = TemporaryPlacesRegistry.getInstance(context.getProject());
    Pair<@Nullable PsiElement, Language> language = getInjectedLanguage(context);
    if (language != null) {
      // Registering support with the found language ties the injected fragment to the
      // temporary-injection support before the base class processes the result.
      InjectorUtils.registerSupport(registry.getLanguageInjectionSupport(), false, context, language.getSecond());
    }
    super.processInjectedResult(result, context);
  }

  @Override
  public @Nullable Language doGetInjectedLanguage(@NotNull PsiElement context) {
    TemporaryPlacesRegistry registry = TemporaryPlacesRegistry.getInstance(context.getProject());
    // Only valid injection hosts can carry a temporary injection; any other element, or a host
    // with nothing registered, yields null.
    if (context instanceof PsiLanguageInjectionHost host && host.isValidHost()) {
      PsiFile file = context.getContainingFile();
      InjectedLanguage injectedLanguage = registry.getLanguageFor(host, file);
      if (injectedLanguage != null) {
        return injectedLanguage.getLanguage();
      }
    }
    return null;
  }

  @Override
  protected @NotNull Key<CachedValue<Map<Pair<String, Boolean>, Pair<PsiElement, Language>>>> getLanguageFromFieldUsageCacheKey() {
    return KEY;
  }
}
