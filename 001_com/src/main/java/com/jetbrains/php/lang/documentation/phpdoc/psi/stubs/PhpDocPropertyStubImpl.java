/*
 * Stub for a PhpDoc-declared property that holds only a name and a type through the named-typed
 * stub base.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpNamedTypedStubBase;

import org.jetbrains.annotations.NotNull;

public class PhpDocPropertyStubImpl extends PhpNamedTypedStubBase<PhpDocProperty> implements PhpDocPropertyStub {
  public PhpDocPropertyStubImpl(final StubElement parent, @NotNull final IElementType elementType, StringRef name, @NotNull PhpType type) {
    // Flags are always zero here, so no bit-packed attributes are stored for a property, and the
    // base's last argument is passed as null.
    super(parent, elementType, name, type, (short) 0, null);
  }
}
