package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

/**
 * PSI of PHP: PhpDocPsiElement.
 */
public interface PhpDocPsiElement extends PhpPsiElement {
}
