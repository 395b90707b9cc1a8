/*
 * Narrows a set of same-named declarations: when there are several candidates and every one is in
 * the \JetBrains\PhpStorm\ namespace, it keeps only those whose file path contains "vendor". If
 * none does, it keeps just the first candidate.
 */
package com.jetbrains.php;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.PhpMultipleDeclarationFilter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Used to give preference to declarations from the \JetBrains\PhpStorm\ namespace located in the vendor directory.
 */
public final class PhpStormAttributesDeclarationFilter implements PhpMultipleDeclarationFilter {

  @Override
  public <E extends PhpNamedElement> Collection<E> filter(@NotNull PsiElement point, Collection<E> candidates) {
    // Single-candidate sets and sets mixing namespaces are returned unchanged.
    if (candidates.size() > 1 && ContainerUtil.all(candidates, candidate -> isPhpStormNamespace(candidate))) {
      List<E> vendorCandidates = ContainerUtil.filter(candidates, candidate -> isInsideVendorDir(candidate));
      // Example: with three candidates and one under vendor, only that one is returned. With none
      // under vendor, only the first candidate remains.
      return vendorCandidates.isEmpty() ? Collections.singleton(ContainerUtil.getFirstItem(candidates)) : vendorCandidates;
    }
    return candidates;
  }

  public static boolean isInsideVendorDir(@NotNull PhpNamedElement candidate) {
    final VirtualFile file = candidate.getContainingFile().getVirtualFile();
    // A candidate with no backing file counts as inside vendor. The check matches "vendor"
    // anywhere in the path, so a directory named "vendors" also qualifies.
    return file == null || file.getPath().contains("vendor");
  }

  private static boolean isPhpStormNamespace(@NotNull PhpNamedElement element) {
    final String fqn = element.getFQN();
    return fqn.startsWith("\\JetBrains\\PhpStorm\\");
  }
}
