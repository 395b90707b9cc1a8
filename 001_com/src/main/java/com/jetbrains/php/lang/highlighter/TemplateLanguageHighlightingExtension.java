/*
 * Looks up the background provider registered for an element's language through a named language
 * extension point, using one shared instance. getBackgroundColor returns that provider's key, or
 * null when the language has no provider. The highlighting factory creates no pass on null.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.Internal
public class TemplateLanguageHighlightingExtension extends LanguageExtension<TemplateLanguageBackgroundColorProvider> {
  private static final TemplateLanguageHighlightingExtension INSTANCE = new TemplateLanguageHighlightingExtension();

  TemplateLanguageHighlightingExtension() {
    // Providers are registered against this extension point name and matched to a language by
    // forLanguage.
    super("com.jetbrains.php.templateLanguageHighlightingExtension");
  }

  public static TextAttributesKey getBackgroundColor(@NotNull PsiElement element) {
    TemplateLanguageBackgroundColorProvider provider = INSTANCE.forLanguage(element.getLanguage());
    return provider != null ? provider.getBackgroundColor() : null;
  }
}
