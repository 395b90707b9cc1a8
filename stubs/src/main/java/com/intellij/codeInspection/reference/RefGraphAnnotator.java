// Stand-in for the platform's RefGraphAnnotator: hears of references as the graph is built.
package com.intellij.codeInspection.reference;

import com.intellij.psi.PsiElement;

public abstract class RefGraphAnnotator {
  public void onInitialize(RefElement refElement) {
  }

  public void onReferencesBuild(RefElement refElement) {
  }

  public void onMarkReferenced(RefElement refWhat, RefElement refFrom, boolean referencedFromClassInitializer,
                               boolean forReading, boolean forWriting, PsiElement referenceElement) {
  }

  public void onMarkReferenced(PsiElement what, PsiElement from, boolean referencedFromClassInitializer) {
  }
}
