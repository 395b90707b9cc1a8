/*
 * A return type declaration, with an instanceof condition for picking it out among PSI elements.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: PhpReturnType.
 */
public interface PhpReturnType extends PhpTypeDeclaration {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpReturnType;

}
