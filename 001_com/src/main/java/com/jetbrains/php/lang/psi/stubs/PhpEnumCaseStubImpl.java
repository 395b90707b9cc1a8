/*
 * Stub for an enum case. It stores the case's type and an optional descriptor of its default
 * value.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpEnumCaseStubImpl extends PhpNamedTypedStubBase<PhpEnumCase> implements PhpEnumCaseStub {
  private final PhpEnumCase.PhpDefaultValueDescriptor myDescriptor;

  public PhpEnumCaseStubImpl(final StubElement parent,
                             final @NotNull IElementType elementType,
                             final StringRef name,
                             final @NotNull PhpType type,
                             final PhpEnumCase.@Nullable PhpDefaultValueDescriptor descriptor) {
    // Always passes zero flags and no deprecated-since ref, so flag-based and deprecation data on
    // this stub are empty; the type comes from the caller instead of from the name.
    super(parent, elementType, name, type, (short)0, null);
    myDescriptor = descriptor;
  }

  @Override
  public PhpEnumCase.@Nullable PhpDefaultValueDescriptor getDefaultValueDescriptor() {
    return myDescriptor;
  }
}
