package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;


/**
 * PSI of PHP: PhpDocReturnTag.
 */
public interface PhpDocReturnTag extends PhpDocTag {
}
