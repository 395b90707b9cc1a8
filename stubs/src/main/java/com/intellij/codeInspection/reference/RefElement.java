// Stand-in for the platform's RefElement: a graph node for a PSI declaration, with its in and out references.
package com.intellij.codeInspection.reference;

import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.Collection;

public interface RefElement extends RefEntity {
  PsiElement getPsiElement();

  SmartPsiElementPointer<?> getPointer();

  boolean isInitialized();

  /** Finds the references in the element's code and adds them to the graph. */
  void buildReferences();

  boolean isReachable();

  boolean isReferenced();

  Collection<RefElement> getOutReferences();

  Collection<RefElement> getInReferences();

  boolean isEntry();

  boolean isPermanentEntry();

  boolean isSuppressed(String... toolIds);
}
