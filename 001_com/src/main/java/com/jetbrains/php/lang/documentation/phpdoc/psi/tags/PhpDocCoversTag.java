package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;


/**
 * PSI of PHP: PhpDocCoversTag.
 */
public interface PhpDocCoversTag extends PhpDocTag {
}
