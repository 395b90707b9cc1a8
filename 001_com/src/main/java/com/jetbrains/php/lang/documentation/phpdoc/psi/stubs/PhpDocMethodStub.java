package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.stubs.PhpNamedTypedStub;

/**
 * The stub of a method declared by an @method tag.
 */
public interface PhpDocMethodStub extends PhpNamedTypedStub<PhpDocMethod> {
  boolean isStatic();
}
