package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * What the code-smell inspections over written-but-unread members share: which declarations are entry points.
 */
public final class PhpPropertyOnlyWrittenInspection {
  private PhpPropertyOnlyWrittenInspection() {
  }

  /**
   * Whether a plug-in says the declaration is used by something outside the code (a framework calls it, a test runner
   * runs it), so its shape is not the code's to change.
   */
  public static boolean isEntryPoint(@NotNull PsiElement element) {
    // Every registered provider is asked in turn. The first one that claims the element ends the
    // search, and with no provider registered the element is never an entry point.
    for (ImplicitUsageProvider provider : ImplicitUsageProvider.EP_NAME.getExtensionList()) {
      if (provider.isImplicitUsage(element)) return true;
    }
    return false;
  }
}
