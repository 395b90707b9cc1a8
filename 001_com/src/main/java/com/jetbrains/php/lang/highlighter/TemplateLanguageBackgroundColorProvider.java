/*
 * Contract for a per-language provider of the attributes key used as template background.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public interface TemplateLanguageBackgroundColorProvider {
  TextAttributesKey getBackgroundColor();
}
