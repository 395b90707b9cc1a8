package com.jetbrains.php.lang.psi.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;

/**
 * A member a member reference resolves to, and whether it was found in a subclass of the
 * reference's class (rather than in the class or its supers).
 */
public class PhpMemberResolveResult implements ResolveResult {
  private final PsiElement myElement;
  private final boolean myFromSubclass;

  public PhpMemberResolveResult(@NotNull PsiElement element, boolean fromSubclass) {
    myElement = element;
    myFromSubclass = fromSubclass;
  }

  @Override
  public @NotNull PsiElement getElement() {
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
