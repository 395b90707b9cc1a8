package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: ElseIf.
 */
public interface ElseIf extends ControlStatement {
}
