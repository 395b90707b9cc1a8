package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpFieldType.
 */
public interface PhpFieldType extends PhpTypeDeclaration {
}
