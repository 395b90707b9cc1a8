// Stand-in for the platform's HighlightInfoType: a kind of highlighting and the colour key it is shown with.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface HighlightInfoType {
  /**
   * Fixed at warning in this stub; the platform takes this type's severity from the unused-symbol
   * inspection's level in the profile.
   */
  HighlightInfoType UNUSED_SYMBOL = of(HighlightSeverity.WARNING, TextAttributesKey.createTextAttributesKey("NOT_USED_ELEMENT_ATTRIBUTES"));
  HighlightInfoType INJECTED_LANGUAGE_BACKGROUND =
    of(HighlightSeverity.INFORMATION, TextAttributesKey.createTextAttributesKey("INJECTED_LANGUAGE_FRAGMENT"));
  HighlightInfoType RAINBOW_ELEMENT = of(HighlightSeverity.INFORMATION, TextAttributesKey.createTextAttributesKey("RAINBOW_ELEMENT"));

  HighlightSeverity getSeverity();

  TextAttributesKey getAttributesKey();

  private static HighlightInfoType of(HighlightSeverity severity, TextAttributesKey key) {
    return new HighlightInfoType() {
      @Override
      public HighlightSeverity getSeverity() {
        return severity;
      }

      @Override
      public TextAttributesKey getAttributesKey() {
        return key;
      }
    };
  }
}
