package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpReturnType.
 */
public interface PhpReturnType extends PhpTypeDeclaration {
}
