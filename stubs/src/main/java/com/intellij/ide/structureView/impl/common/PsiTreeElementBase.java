// Stand-in for the platform's PsiTreeElementBase: a structure-view node for a PSI element, presented by its name and
// icon; its children are computed by the subclass.
package com.intellij.ide.structureView.impl.common;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Iconable;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;

import javax.swing.Icon;
import java.util.Collection;

public abstract class PsiTreeElementBase<T extends PsiElement> implements StructureViewTreeElement, ItemPresentation {
  private final T myElement;

  protected PsiTreeElementBase(T element) {
    myElement = element;
  }

  /** The element, or null once it is no longer valid. */
  public T getElement() {
    return myElement != null && myElement.isValid() ? myElement : null;
  }

  @Override
  public T getValue() {
    return getElement();
  }

  @Override
  public ItemPresentation getPresentation() {
    return this;
  }

  public abstract Collection<StructureViewTreeElement> getChildrenBase();

  @Override
  public StructureViewTreeElement[] getChildren() {
    // Only the subclass's children; the platform also adds those from structure-view extensions.
    return getElement() == null ? EMPTY_ARRAY : getChildrenBase().toArray(EMPTY_ARRAY);
  }

  @Override
  public Icon getIcon(boolean open) {
    T element = getElement();
    return element == null ? null : element.getIcon(Iconable.ICON_FLAG_VISIBILITY);
  }

  @Override
  public void navigate(boolean requestFocus) {
    if (getElement() instanceof Navigatable navigatable) navigatable.navigate(requestFocus);
  }

  @Override
  public boolean canNavigate() {
    return getElement() instanceof Navigatable navigatable && navigatable.canNavigate();
  }

  @Override
  public boolean canNavigateToSource() {
    return getElement() instanceof Navigatable navigatable && navigatable.canNavigateToSource();
  }
}
