// Stand-in for the platform's InjectedLanguageUtil: questions about injected fragments. The host injects no languages,
// so no element lies in an injected fragment's prefix or suffix.
package com.intellij.psi.impl.source.tree.injected;

import com.intellij.psi.PsiElement;

public final class InjectedLanguageUtil {
  private InjectedLanguageUtil() {
  }

  public static boolean isInInjectedLanguagePrefixSuffix(PsiElement element) {
    return false;
  }

  /** The element at the offset of the file, in an injected fragment there if one were (none is here). */
  public static PsiElement findElementAtNoCommit(com.intellij.psi.PsiFile file, int offset) {
    return file.findElementAt(offset);
  }
}
