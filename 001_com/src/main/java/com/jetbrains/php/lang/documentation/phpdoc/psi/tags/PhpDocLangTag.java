package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;


/**
 * PSI of PHP: PhpDocLangTag.
 */
public interface PhpDocLangTag extends PhpDocTag {
}
