// Stand-in for the platform's HTMLComposerExtension: a language's part of the results composer.
package com.intellij.codeInspection.lang;

import com.intellij.lang.Language;
import com.intellij.openapi.util.Key;

public interface HTMLComposerExtension<T> {
  Key<T> getID();

  Language getLanguage();
}
