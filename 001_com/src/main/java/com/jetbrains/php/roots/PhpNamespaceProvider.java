/*
 * Contract for strategies that suggest candidate namespaces for a directory as a non-null list.
 */
package com.jetbrains.php.roots;

import com.intellij.psi.PsiDirectory;
import com.intellij.util.SmartList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface PhpNamespaceProvider {

  /**
   * One-element list returned by the global provider; every caller receives this same instance.
   */
  List<String> GLOBAL_NAMESPACE = new SmartList("");

  @NotNull List<String> suggestNamespaces(@NotNull PsiDirectory directory);

}
