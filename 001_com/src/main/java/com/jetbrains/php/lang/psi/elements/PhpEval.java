package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpEval.
 */
public interface PhpEval extends PhpLanguageConstruct {
}
