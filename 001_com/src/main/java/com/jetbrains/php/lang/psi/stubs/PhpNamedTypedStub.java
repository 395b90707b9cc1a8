package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

/**
 * The stub of a named PHP element with a type.
 */
public interface PhpNamedTypedStub<T extends PhpNamedElement> extends PhpNamedStub<T>, PhpTypedStub<T> {
}
