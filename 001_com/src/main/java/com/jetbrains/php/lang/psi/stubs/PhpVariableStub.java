package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Variable;

/**
 * The stub of a variable assigned at file level.
 */
public interface PhpVariableStub extends PhpNamedTypedStub<Variable> {
}
