package com.jetbrains.php.lang.psi;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The PSI of a PHP file.
 */
public interface PhpFile extends PsiFile, PhpScopeHolder {
  /**
   * Accepts only PhpFile elements and is false for null, as instanceof is.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpFile;

  /** The named declarations at the top of the file (classes, functions, constants, ...) by name. */
  @NotNull MultiMap<String, PhpNamedElement> getTopLevelDefs();

  /** The namespace that the file's declarations belong to, or null when there are several or none. */
  @Nullable String getMainNamespaceName();
}
