package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: PhpDocTag.
 */
public interface PhpDocTag extends PhpDocPsiElement, PhpNamedElement {
  PhpDocTag[] EMPTY_ARRAY = new PhpDocTag[0];

  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocTag;

  @NotNull String getTagValue();
}
