package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.psi.stubs.PhpNamedTypedStub;

/**
 * The stub of a field declared by an @property tag.
 */
public interface PhpDocPropertyStub extends PhpNamedTypedStub<PhpDocProperty> {
}
