package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;


/**
 * PSI of PHP: PhpDocGroupTag.
 */
public interface PhpDocGroupTag extends PhpDocTag {
}
