// Stand-in for the platform's FocusModeProvider: the ranges of a file that focus mode can narrow the editor to.
package com.intellij.codeInsight.daemon.impl.focusMode;

import com.intellij.openapi.util.Segment;
import com.intellij.psi.PsiFile;

import java.util.List;

public interface FocusModeProvider {
  List<? extends Segment> calcFocusZones(PsiFile psiFile);
}
