// Stand-in for the platform's RefFile: the graph node of a file.
package com.intellij.codeInspection.reference;

import com.intellij.psi.PsiFile;

public interface RefFile extends RefElement {
  @Override
  PsiFile getPsiElement();
}
