package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: Include.
 */
public interface Include extends PhpExpression {
  String getFileName();
}
