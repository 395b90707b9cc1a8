package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;


/**
 * PSI of PHP: PhpDocDependsTag.
 */
public interface PhpDocDependsTag extends PhpDocTag {
}
