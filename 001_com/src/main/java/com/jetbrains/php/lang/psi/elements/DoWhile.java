package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: DoWhile.
 */
public interface DoWhile extends PhpLoop, ControlStatement {
}
