package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;


/**
 * PSI of PHP: PhpDocDataProviderTag.
 */
public interface PhpDocDataProviderTag extends PhpDocTag {
}
