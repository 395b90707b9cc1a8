package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpTraitUseRule.
 */
public interface PhpTraitUseRule extends PhpPsiElement {
}
