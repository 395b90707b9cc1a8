// Stand-in for the platform's PsiBasedModCommandAction: a mod-command action on one PSI element, given at creation
// or found at the caret as the nearest element of a class.
package com.intellij.modcommand;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

public abstract class PsiBasedModCommandAction<E extends PsiElement> implements ModCommandAction {
  /**
   * Holds the element itself, where the platform keeps a smart pointer that follows the element
   * across reparses; here an element that is no longer valid just leaves the action unavailable.
   */
  private final E myElement;
  private final Class<E> myClass;

  protected PsiBasedModCommandAction(E element) {
    myElement = element;
    myClass = null;
  }

  protected PsiBasedModCommandAction(Class<E> elementClass) {
    myElement = null;
    myClass = elementClass;
  }

  protected abstract ModCommand perform(ActionContext context, E element);

  protected Presentation getPresentation(ActionContext context, E element) {
    return Presentation.of(getFamilyName());
  }

  protected boolean isElementApplicable(E element, ActionContext context) {
    return true;
  }

  @Override
  public final Presentation getPresentation(ActionContext context) {
    E element = getElement(context);
    return element == null ? null : getPresentation(context, element);
  }

  @Override
  public final ModCommand perform(ActionContext context) {
    E element = getElement(context);
    return element == null ? ModCommand.nop() : perform(context, element);
  }

  private E getElement(ActionContext context) {
    if (myElement != null) return myElement.isValid() ? myElement : null;
    for (PsiElement leaf : new PsiElement[]{context.findLeaf(), context.findLeafOnTheLeft()}) {
      for (E element = PsiTreeUtil.getParentOfType(leaf, myClass, false); element != null;
           element = PsiTreeUtil.getParentOfType(element, myClass, true)) {
        if (isElementApplicable(element, context)) return element;
      }
    }
    return null;
  }
}
