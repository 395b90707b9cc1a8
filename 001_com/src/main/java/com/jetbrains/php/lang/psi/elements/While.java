package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: While.
 */
public interface While extends PhpLoop, ControlStatement {
}
