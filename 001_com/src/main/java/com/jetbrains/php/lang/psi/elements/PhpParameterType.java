package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpParameterType.
 */
public interface PhpParameterType extends PhpTypeDeclaration {
}
