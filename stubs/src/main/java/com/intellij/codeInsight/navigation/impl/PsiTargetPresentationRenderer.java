// Stand-in for the platform's PsiTargetPresentationRenderer: how an element shows in a choice of targets.
package com.intellij.codeInsight.navigation.impl;

import com.intellij.psi.PsiElement;

public abstract class PsiTargetPresentationRenderer<T extends PsiElement> {
  public abstract String getElementText(T element);

  public String getContainerText(T element) {
    return null;
  }
}
