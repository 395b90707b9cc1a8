// Stand-in for the platform's VcsCodeVisionLanguageContext (extension "com.intellij.vcs.codeVisionLanguageContext", by
// language): which declarations get the hint of who changed them last, and what a click on it does (no version
// control runs here, so no such hint is shown).
package com.intellij.codeInsight.hints;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

import java.awt.event.MouseEvent;

public interface VcsCodeVisionLanguageContext {
  boolean isAccepted(PsiElement element);

  void handleClick(MouseEvent mouseEvent, Editor editor, PsiElement element);
}
