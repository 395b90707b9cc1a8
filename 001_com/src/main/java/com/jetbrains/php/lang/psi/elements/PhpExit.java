package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpExit.
 */
public interface PhpExit extends PhpLanguageConstruct {
}
