// Stand-in for the platform's LineMarkersPass: the pass of the editor's analysis that collects the gutter markers; here
// only the method separator marker it makes for providers.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.SeparatorPlacement;
import com.intellij.psi.PsiElement;

public final class LineMarkersPass {
  private LineMarkersPass() {
  }

  /** A marker with no icon that draws a separator line above the element's line. */
  public static LineMarkerInfo<PsiElement> createMethodSeparatorLineMarker(PsiElement startFrom, EditorColorsManager colorsManager) {
    // Unlike the platform, sets no separator colour from colorsManager.
    LineMarkerInfo<PsiElement> info = new LineMarkerInfo<>(startFrom, startFrom.getTextRange(), null, null, null, GutterIconRenderer.Alignment.RIGHT);
    info.separatorPlacement = SeparatorPlacement.TOP;
    return info;
  }
}
