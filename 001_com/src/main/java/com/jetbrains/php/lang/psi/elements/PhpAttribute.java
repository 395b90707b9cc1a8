package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpAttribute.
 */
public interface PhpAttribute extends PhpPsiElement {
  PhpAttribute[] EMPTY_ARRAY = new PhpAttribute[0];

  PsiElement getOwner();

  @Nullable String getFQN();

  @Nullable String getName();

  @Nullable ClassReference getClassReference();

  @Nullable ParameterList getParameterList();

  PsiElement @NotNull [] getParameters();
}
