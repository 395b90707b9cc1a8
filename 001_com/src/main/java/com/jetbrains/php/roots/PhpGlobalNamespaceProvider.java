/*
 * Fallback provider that returns the shared GLOBAL_NAMESPACE list for any directory, ignoring the
 * directory itself.
 */
package com.jetbrains.php.roots;

import com.intellij.psi.PsiDirectory;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpGlobalNamespaceProvider implements PhpNamespaceProvider {

  public static final PhpNamespaceProvider INSTANCE = new PhpGlobalNamespaceProvider();

  /**
   * The private constructor leaves INSTANCE as the only instance.
   */
  private PhpGlobalNamespaceProvider() {
  }

  @Override
  public @NotNull List<String> suggestNamespaces(@NotNull PsiDirectory directory) {
    return GLOBAL_NAMESPACE;
  }
}
