/*
 * A variable named in PhpDoc: a named PHP element that is also a poly-variant reference, so it may
 * resolve to several targets.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import java.util.Collection;
import org.jetbrains.annotations.Unmodifiable;

/**
 * PSI of PHP: PhpDocVariable.
 */
public interface PhpDocVariable extends PhpDocPsiElement, PhpNamedElement, PsiPolyVariantReference {
  /**
   * A filter matching only PhpDocVariable elements.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpDocVariable;

  /**
   * The tags tied to this variable, in a collection callers must not change.
   */
  @Unmodifiable Collection<PhpDocTag> getDocTags();

  /**
   * The PSI that holds the variable's name.
   */
  PsiElement getNameIdentifier();
}
