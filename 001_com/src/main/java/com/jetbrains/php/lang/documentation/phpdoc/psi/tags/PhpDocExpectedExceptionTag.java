package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;


/**
 * PSI of PHP: PhpDocExpectedExceptionTag.
 */
public interface PhpDocExpectedExceptionTag extends PhpDocTag {
}
