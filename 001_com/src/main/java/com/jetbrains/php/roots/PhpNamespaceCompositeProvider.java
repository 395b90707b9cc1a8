/*
 * Merges suggestions from four providers into one list: PSR source roots first, then the
 * directory's own files, then its siblings, then the global namespace. Duplicates are dropped, so
 * each name keeps the position where it first appeared. Every call queries all four providers.
 */
package com.jetbrains.php.roots;

import com.intellij.psi.PsiDirectory;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpNamespaceCompositeProvider implements PhpNamespaceProvider {

  public static final PhpNamespaceProvider INSTANCE = new PhpNamespaceCompositeProvider();

  private final List<PhpNamespaceProvider> myProviders = new ArrayList<>();

  private PhpNamespaceCompositeProvider() {
    myProviders.add(PhpNamespaceByPsrProvider.INSTANCE);
    myProviders.add(PhpNamespaceByFilesProvider.INSTANCE);
    myProviders.add(PhpNamespaceByParentDirContentsProvider.INSTANCE);
    // Since the global provider comes last, its empty name is always present, at the end unless an
    // earlier provider already suggested it.
    myProviders.add(PhpGlobalNamespaceProvider.INSTANCE);
  }

  @Override
  public @NotNull List<String> suggestNamespaces(@NotNull PsiDirectory directory) {
    List<String> suggestions = new ArrayList<>();
    for (PhpNamespaceProvider provider: myProviders) {
      for (String namespace: provider.suggestNamespaces(directory)) {
        if (!suggestions.contains(namespace)) {
          suggestions.add(namespace);
        }
      }
    }
    return suggestions;
  }
}
