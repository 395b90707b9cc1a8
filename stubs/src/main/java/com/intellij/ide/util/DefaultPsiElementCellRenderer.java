// Stand-in for the platform's DefaultPsiElementCellRenderer: shows an element in a list by its name (else its text).
package com.intellij.ide.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

public class DefaultPsiElementCellRenderer extends javax.swing.DefaultListCellRenderer {
  /** A list shows an element by its text. */
  @Override
  public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index, boolean selected, boolean focused) {
    // Text only; the platform also shows the icon and container.
    return super.getListCellRendererComponent(list, value instanceof PsiElement element ? getElementText(element) : value, index, selected, focused);
  }

  /** How the element shows in a list: its text. */
  public com.intellij.platform.backend.presentation.TargetPresentation computePresentation(PsiElement element) {
    return com.intellij.platform.backend.presentation.TargetPresentation.builder(getElementText(element)).presentation();
  }

  public String getElementText(PsiElement element) {
    String name = element instanceof PsiNamedElement named ? named.getName() : null;
    return name != null ? name : element.getText();
  }
}
