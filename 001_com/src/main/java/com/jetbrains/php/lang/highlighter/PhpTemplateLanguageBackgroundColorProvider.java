/*
 * Supplies PHP's scripting color key as the background color for its template regions.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public final class PhpTemplateLanguageBackgroundColorProvider implements TemplateLanguageBackgroundColorProvider {
  @Override
  public TextAttributesKey getBackgroundColor() {
    return PhpHighlightingData.PHP_SCRIPTING;
  }
}
