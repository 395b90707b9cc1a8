package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefElement;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the PHP reference graph that records the references found in its code (a declaration or a file).
 */
public interface PhpRefEntity extends RefElement {
  /**
   * Records that this node refers to refWhat (through psiWhat, from the PSI element from).
   */
  void addReference(@Nullable RefElement refWhat, @Nullable PsiElement psiWhat, @Nullable PsiElement from,
                    boolean wasUsedForWriting, boolean wasUsedForReading, @Nullable PhpPsiElement expression);

  /**
   * Tells of a reference whose target is not known.
   */
  void markOutReference(@NotNull PhpPsiElement expression);
}
