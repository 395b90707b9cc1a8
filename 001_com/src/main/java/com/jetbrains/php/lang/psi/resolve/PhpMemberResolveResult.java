package com.jetbrains.php.lang.psi.resolve;

import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;

/**
 * A member a member reference resolves to, and whether it was found in a subclass of the
 * reference's class (rather than in the class or its supers).
 */
public class PhpMemberResolveResult implements ResolveResult {
  private final PhpNamedElement myElement;
  private final boolean myFromSubclass;

  public PhpMemberResolveResult(@NotNull PhpNamedElement element, boolean fromSubclass) {
    myElement = element;
    myFromSubclass = fromSubclass;
  }

  @Override
  public @NotNull PhpNamedElement getElement() {
    return myElement;
  }

  @Override
  public boolean isValidResult() {
    return true;
  }

  public boolean isFromSubclass() {
    return myFromSubclass;
  }
}
