package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;

/**
 * PSI of PHP: PhpDocRef.
 */
public interface PhpDocRef extends PhpDocPsiElement, PhpReferenceBase<PhpNamedElement> {
}
