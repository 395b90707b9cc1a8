// Stand-in for the platform's IntentionPreviewUtils: intentions run on the files themselves here (no preview copies).
package com.intellij.codeInsight.intention.preview;

import com.intellij.psi.PsiElement;

public final class IntentionPreviewUtils {
  private IntentionPreviewUtils() {
  }

  public static boolean isPreviewElement(PsiElement element) {
    return false;
  }
}
