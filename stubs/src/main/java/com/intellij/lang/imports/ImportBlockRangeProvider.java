// Stand-in for the platform's ImportBlockRangeProvider (extension point com.intellij.importBlockRangeProvider): tells
// where a file's block of imports stands.
package com.intellij.lang.imports;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;

public interface ImportBlockRangeProvider {
  boolean isEnabledForFile(PsiFile file);

  TextRange getImportBlockRange(PsiFile file);
}
