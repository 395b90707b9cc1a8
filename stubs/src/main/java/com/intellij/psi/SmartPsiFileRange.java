// Stand-in for the platform's SmartPsiFileRange: a pointer to a range of a file that follows the file's edits.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public class SmartPsiFileRange extends SmartPsiElementPointer<PsiFile> {
  SmartPsiFileRange(PsiFile file, TextRange range) {
    super(file, range);
  }
}
