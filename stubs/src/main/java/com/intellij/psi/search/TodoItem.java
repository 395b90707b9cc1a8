// Stand-in for the platform's TodoItem: one TODO found in a file's comments, and its text range.
package com.intellij.psi.search;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;

public interface TodoItem {
  PsiFile getFile();

  TextRange getTextRange();
}
