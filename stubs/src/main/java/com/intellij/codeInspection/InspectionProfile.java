// Stand-in for the platform's InspectionProfile: which inspections there are and which are on at a place.
package com.intellij.codeInspection;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.psi.PsiElement;

public interface InspectionProfile {
  /** The inspection of the short name, or null when the profile has none. */
  InspectionToolWrapper<?, ?> getInspectionTool(String shortName, PsiElement element);

  boolean isToolEnabled(HighlightDisplayKey key, PsiElement element);

  /** The level the inspection of the key reports at for the element. */
  com.intellij.codeHighlighting.HighlightDisplayLevel getErrorLevel(HighlightDisplayKey key, PsiElement element);
}
