/*
 * Shared stub base for class members that decodes modifier bits from the flag short stored in
 * PhpNamedStubBase, with each is* method testing exactly one bit.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import org.jetbrains.annotations.NotNull;

public class PhpMemberStubImpl<T extends PhpClassMember> extends PhpNamedStubBase<T> implements PhpMemberStub<T> {
  /**
   * Single-bit masks 1, 2, 4, 8 and 16. Public visibility is the absence of both PRIVATE and
   * PROTECTED, so a flags value of 9 means a static private member.
   */
  protected static final short STATIC = 1;
  protected static final short ABSTRACT = 2;
  protected static final short FINAL = 4;
  protected static final short PRIVATE = 8;
  protected static final short PROTECTED = 16;

  public PhpMemberStubImpl(final StubElement parent, final @NotNull IElementType elementType, final StringRef name,
                           final short flags, final StringRef deprecatedSinceRef) {
    super(parent, elementType, name, flags, deprecatedSinceRef);
  }

  public boolean isStatic() {
    return (myFlags & STATIC) != 0;
  }

  public boolean isFinal() {
    return (myFlags & FINAL) != 0;
  }

  public boolean isAbstract() {
    return (myFlags & ABSTRACT) != 0;
  }

  public boolean isPrivate() {
    return (myFlags & PRIVATE) != 0;
  }

  public boolean isProtected() {
    return (myFlags & PROTECTED) != 0;
  }
}
