// Stand-in for the platform's DefaultPsiElementCellRenderer: shows an element in a list by its name (else its text).
package com.intellij.ide.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

public class DefaultPsiElementCellRenderer {
  public String getElementText(PsiElement element) {
    String name = element instanceof PsiNamedElement named ? named.getName() : null;
    return name != null ? name : element.getText();
  }
}
