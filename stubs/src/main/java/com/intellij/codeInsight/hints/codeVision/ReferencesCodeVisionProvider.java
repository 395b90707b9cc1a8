// Stand-in for the platform's ReferencesCodeVisionProvider: the usages hint over declarations; a click on it shows the
// usages of the declaration (this host has no popup: the click is logged, as the platform logs it).
package com.intellij.codeInsight.hints.codeVision;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

import java.awt.event.MouseEvent;

public abstract class ReferencesCodeVisionProvider extends CodeVisionProviderBase {
  @Override
  public void handleClick(Editor editor, PsiElement element, MouseEvent event) {
    logClickToFUS(element, getHint(element, element.getContainingFile()));
  }
}
