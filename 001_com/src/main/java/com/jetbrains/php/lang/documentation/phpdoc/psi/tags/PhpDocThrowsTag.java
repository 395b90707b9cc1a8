package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;


/**
 * PSI of PHP: PhpDocThrowsTag.
 */
public interface PhpDocThrowsTag extends PhpDocTag {
}
