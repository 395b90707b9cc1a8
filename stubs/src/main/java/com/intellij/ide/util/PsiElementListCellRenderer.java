// Stand-in for the platform's PsiElementListCellRenderer: shows an element in a list of targets by its text and the
// text of what holds it.
package com.intellij.ide.util;

import com.intellij.psi.PsiElement;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import java.awt.Component;

public abstract class PsiElementListCellRenderer<T extends PsiElement> extends DefaultListCellRenderer {
  public abstract String getElementText(T element);

  /** The text of what holds the element (shown after its text), or null. */
  protected abstract String getContainerText(T element, String name);

  /** How the element is named in a list of targets: its text, then the text of what holds it. */
  @SuppressWarnings("unchecked")
  public com.intellij.platform.backend.presentation.TargetPresentation computePresentation(PsiElement element) {
    String name = getElementText((T)element);
    String container = getContainerText((T)element, name);
    return com.intellij.platform.backend.presentation.TargetPresentation.builder(container == null ? name : name + " " + container).presentation();
  }

  @Override
  @SuppressWarnings("unchecked")
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
    Object text = value;
    if (value instanceof PsiElement element) {
      String name = getElementText((T)element);
      String container = getContainerText((T)element, name);
      text = container == null ? name : name + " " + container;
    }
    // Text only in this stub; the platform's renderer also shows the element's icon and sets the
    // container text apart in another colour.
    return super.getListCellRendererComponent(list, text, index, selected, focused);
  }

  /** Lets typing in the chooser's list select the items whose text matches (the plain list here selects by its first letters). */
  public void installSpeedSearch(com.intellij.openapi.ui.popup.IPopupChooserBuilder<?> builder) {
  }
}
