package com.jetbrains.php.lang.psi.resolve;

import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.intellij.psi.PsiElementResolveResult;
import org.jetbrains.annotations.NotNull;

/**
 * A member a member reference resolves to, and whether it was found in a subclass of the
 * reference's class (rather than in the class or its supers).
 */
public class PhpMemberResolveResult extends PsiElementResolveResult {
  private final boolean myFromSubclass;

  public PhpMemberResolveResult(@NotNull PhpNamedElement element, boolean fromSubclass) {
    super(element);
    // False means the member was found in the reference's class or one of its supers.
    myFromSubclass = fromSubclass;
  }

  @Override
  public @NotNull PhpNamedElement getElement() {
    // The cast holds because the constructor accepts only a PhpNamedElement.
    return (PhpNamedElement)super.getElement();
  }

  public boolean isFromSubclass() {
    return myFromSubclass;
  }
}
