/*
 * Stub of an enum case, adding to its name and type a nullable default value descriptor.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import org.jetbrains.annotations.Nullable;

/**
 * The stub of an enum case.
 */
public interface PhpEnumCaseStub extends PhpNamedTypedStub<PhpEnumCase> {
  PhpEnumCase.@Nullable PhpDefaultValueDescriptor getDefaultValueDescriptor();
}
