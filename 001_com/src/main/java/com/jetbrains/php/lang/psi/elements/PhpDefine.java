package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpDefine.
 */
public interface PhpDefine extends Constant {
  boolean isCaseSensitive();
}
