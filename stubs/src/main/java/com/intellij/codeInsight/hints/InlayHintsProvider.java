// Stand-in for the platform's InlayHintsProvider: a registered provider (`codeInsight.inlayProvider`) of the hints shown
// inside an editor's text, which gives, for a file of a language it supports, the collector that finds them.
package com.intellij.codeInsight.hints;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public interface InlayHintsProvider<T> {
  InlayHintsCollector getCollectorFor(PsiFile file, Editor editor, T settings, InlayHintsSink sink);

  T createSettings();

  String getName();

  SettingsKey<T> getKey();

  String getPreviewText();

  default String getDescription() {
    return null;
  }

  ImmediateConfigurable createConfigurable(T settings);

  default boolean isLanguageSupported(Language language) {
    return true;
  }

  default boolean isVisibleInSettings() {
    return true;
  }
}
