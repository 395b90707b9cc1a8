// Stand-in for the platform's HighlightRangeExtension: an annotator that asks for the parents of changed elements to
// be annotated again in the files it names.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.psi.PsiFile;

public interface HighlightRangeExtension {
  boolean isForceHighlightParents(PsiFile file);
}
