/*
 * Injects languages from the injection rules stored in IntelliLang's Configuration for the "php"
 * support, taking the first rule that accepts the context. It yields to doc comments carrying an
 * @lang tag by returning null for them. After the base processing of a result, it marks PHP code
 * injected into a string inside eval with INJECTED_IN_EVAL user data on the injected file.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.patterns.PhpPatterns;

import java.util.Map;

import org.intellij.plugins.intelliLang.Configuration;
import org.intellij.plugins.intelliLang.inject.InjectedLanguage;
import org.intellij.plugins.intelliLang.inject.InjectorUtils;
import org.intellij.plugins.intelliLang.inject.LanguageInjectionSupport;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpConfigurationInjector extends PhpInjectorBase {
  private static final Key<CachedValue<Map<Pair<String, Boolean>, Pair<PsiElement, Language>>>> KEY =
    Key.create("php.field.injections.from.usages.configurator");

  @Override
  public @Nullable Language doGetInjectedLanguage(@NotNull PsiElement context) {
    PhpDocComment comment = getDocComment(context);
    // Any @lang tag, even one with an empty value, turns off the configured rules for this
    // context.
    if (comment != null && PhpDocUtil.hasDocTagWithName(comment, "@lang")) {
      return null;
    }

    LanguageInjectionSupport support = InjectorUtils.findInjectionSupport("php");
    if (support != null) {
      // Rules are tried in configuration order, and the loop ends at the first accepting one even
      // if its language ID is not found.
      for (BaseInjection injection : Configuration.getInstance().getInjections(support.getId())) {
        if (injection.acceptsPsiElement(context)) {
          return InjectedLanguage.findLanguageById(injection.getInjectedLanguageId());
        }
      }
    }
    return null;
  }

  @Override
  protected void processInjectedResult(PhpInjectionUtil.InjectionResult result, @NotNull PsiElement context) {
    // Base processing runs first; the eval marking below only adds user data for the injected
    // file.
    super.processInjectedResult(result, context);

    // Only string literals inside eval are checked, and only an injected PHP language (the
    // injectable instance) gets the flag.
    if (PhpPatterns.phpStringLiteralInsideEval().accepts(context)) {
      Pair<PsiElement, Language> language = getInjectedLanguage(context);
      if (language != null && (language.getSecond()).is(PhpLanguage.INJECTABLE_INSTANCE)) {
        InjectorUtils.putInjectedFileUserData(context, language.getSecond(), PhpInjectionUtil.INJECTED_IN_EVAL, Boolean.TRUE);
      }
    }
  }

  @Override
  protected @NotNull Key<CachedValue<Map<Pair<String, Boolean>, Pair<PsiElement, Language>>>> getLanguageFromFieldUsageCacheKey() {
    return KEY;
  }
}
