/*
 * Base for named stubs that also carry a PhpType, stored next to the name, flags and deprecation
 * version kept by PhpNamedStubBase.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNamedTypedStubBase<T extends PhpNamedElement> extends PhpNamedStubBase<T> implements PhpNamedTypedStub<T> {

  private final PhpType type;

  protected PhpNamedTypedStubBase(StubElement parent, @NotNull IElementType elementType, StringRef name, @NotNull PhpType type, short flags,
                                  @Nullable StringRef deprecatesSinceRef) {
    super(parent, elementType, name, flags, deprecatesSinceRef);

    this.type = type;
  }


  /**
   * Returns the result of createImmutableType on the stored type instead of the field itself, so
   * callers receive the type in its immutable form.
   */
  public @NotNull PhpType getType() {
    return type.createImmutableType();
  }
}
