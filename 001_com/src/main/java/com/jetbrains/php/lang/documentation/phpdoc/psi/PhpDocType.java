package com.jetbrains.php.lang.documentation.phpdoc.psi;


/**
 * PSI of PHP: PhpDocType.
 */
public interface PhpDocType extends PhpDocRef {
}
