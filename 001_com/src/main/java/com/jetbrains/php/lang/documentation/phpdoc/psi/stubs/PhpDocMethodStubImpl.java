/*
 * Stub for a PhpDoc-declared method that keeps its name and type through the shared named-typed
 * stub base, plus a short of flags. packFlags builds that short from a PSI method when the stub is
 * created, and isStatic reads the same bit back from the stored flags, so both must agree on the
 * bit layout.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpNamedTypedStubBase;

import org.jetbrains.annotations.NotNull;

public class PhpDocMethodStubImpl extends PhpNamedTypedStubBase<PhpDocMethod> implements PhpDocMethodStub {

  @SuppressWarnings("PointlessBitwiseExpression")
  private static final short STATIC = 1 << 0;

  public PhpDocMethodStubImpl(StubElement parent, @NotNull IElementType elementType, StringRef name, @NotNull PhpType type, short flags) {
    super(parent, elementType, name, type, flags, null);
  }

  @Override
  public boolean isStatic() {
    return (myFlags & STATIC) != 0;
  }

  public static short packFlags(PhpDocMethod psi) {
    short f = 0;
    // For example, a static method packs to 1 and a non-static one to 0.
    if (psi.isStatic()) f |= STATIC;
    return f;
  }
}
