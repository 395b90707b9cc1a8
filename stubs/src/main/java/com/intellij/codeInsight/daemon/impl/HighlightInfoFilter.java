// Stand-in for the platform's HighlightInfoFilter: may keep a highlight from being shown in a file (the
// "com.intellij.daemon.highlightInfoFilter" extensions).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.psi.PsiFile;

public interface HighlightInfoFilter {
  boolean accept(HighlightInfo highlightInfo, PsiFile file);
}
