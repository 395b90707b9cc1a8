package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpClassConstantType.
 */
public interface PhpClassConstantType extends PhpFieldType {
}
