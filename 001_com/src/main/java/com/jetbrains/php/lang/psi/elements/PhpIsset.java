package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpIsset.
 */
public interface PhpIsset extends PhpLanguageConstruct {
}
