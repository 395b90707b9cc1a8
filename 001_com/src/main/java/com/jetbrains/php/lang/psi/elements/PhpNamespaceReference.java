package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: PhpNamespaceReference.
 */
public interface PhpNamespaceReference extends PhpReference {
}
