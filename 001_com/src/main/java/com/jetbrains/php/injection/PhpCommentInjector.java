/*
 * Picks the injected language from comments: the first @lang tag in the doc comment that
 * getDocComment finds for the context wins, and otherwise the comment-based injection of
 * IntelliLang's "php" support is used.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.Language;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;

import java.util.Map;

import org.intellij.plugins.intelliLang.inject.InjectorUtils;
import org.intellij.plugins.intelliLang.inject.LanguageInjectionSupport;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCommentInjector extends PhpInjectorBase {
  private static final Key<CachedValue<Map<Pair<String, Boolean>, Pair<PsiElement, Language>>>> KEY =
    Key.create("php.field.injections.from.usages.comment");

  @Override
  public @Nullable Language doGetInjectedLanguage(@NotNull PsiElement context) {
    PhpDocComment comment = getDocComment(context);
    if (comment != null) {
      // Only the first @lang tag counts; any later ones are ignored.
      PhpDocTag[] langs = comment.getTagElementsByName("@lang");
      PhpDocTag lang = ArrayUtil.getFirstElement(langs);
      if (lang != null) {
        String value = lang.getTagValue();
        if (StringUtil.isNotEmpty(value)) {
          // The tag value is used as a language ID; an unknown ID returns null here without
          // falling back to the comment injection below.
          return Language.findLanguageByID(value);
        }
      }
    }

    // With no "php" injection support registered, nothing is injected.
    LanguageInjectionSupport support = InjectorUtils.findInjectionSupport("php");
    if (support != null) {
      BaseInjection injection = support.findCommentInjection(context, null);

      return injection != null ? injection.getInjectedLanguage() : null;
    }
    return null;
  }

  @Override
  protected @NotNull Key<CachedValue<Map<Pair<String, Boolean>, Pair<PsiElement, Language>>>> getLanguageFromFieldUsageCacheKey() {
    return KEY;
  }
}
