package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpDefaultMatchArm.
 */
public interface PhpDefaultMatchArm extends PhpMatchArm {
}
