package com.jetbrains.php.lang.psi.stubs;

import org.jetbrains.annotations.NotNull;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.intellij.psi.stubs.NamedStub;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.Nullable;

/**
 * The stub of a named PHP element.
 */
public interface PhpNamedStub<T extends PhpNamedElement> extends NamedStub<T> {
  short getFlags();

  boolean isInternal();

  boolean hasDocComment();

  @Nullable String getDeprecatedSinceVersion();

  /** The type the element declares; a stub of an element that declares none answers the empty type. */
  default @NotNull PhpType getDeclaredType() {
    // Stubs that redeclare this method without a body (functions, methods, fields, parameters,
    // hooks) do not get this default.
    return PhpType.EMPTY;
  }
}
