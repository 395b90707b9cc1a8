// Stand-in for the platform's MethodNavigationOffsetProvider: the offsets that "next/previous method" moves between.
package com.intellij.codeInsight.navigation;

import com.intellij.psi.PsiFile;

public interface MethodNavigationOffsetProvider {
  /** The offsets in the file, or null where the provider does not handle it. */
  int[] getMethodNavigationOffsets(PsiFile file, int caretOffset);
}
