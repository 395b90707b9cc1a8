// Stand-in for the platform's HighlightVisitor (extension point com.intellij.highlightVisitor): visits every element of
// a file it is suitable for, inside analyze, and reports its highlights to the holder analyze was given.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public interface HighlightVisitor {
  boolean suitableForFile(PsiFile file);

  void visit(PsiElement element);

  /** Runs the action (which visits the file's elements) with the holder the highlights go to. */
  boolean analyze(PsiFile file, boolean updateWholeFile, HighlightInfoHolder holder, Runnable action);

  /** A fresh visitor for one run. */
  HighlightVisitor clone();
}
