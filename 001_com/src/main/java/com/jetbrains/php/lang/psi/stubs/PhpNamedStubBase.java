/*
 * Common base for named PHP stubs that keeps a packed short of flags and an optional deprecation
 * version next to the name held by NamedStubBase. Subclasses define the lower bits and test them
 * against myFlags.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.stubs.NamedStubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNamedStubBase<T extends PhpNamedElement> extends NamedStubBase<T> implements PhpNamedStub<T> {
  protected final short myFlags;
  /**
   * Uses the two high bits 16384 and 8192; 16384 is the largest single bit a positive short can
   * hold.
   */
  static final short INTERNAL = 16384;
  static final short HAS_DOC_COMMENT = 8192;

  private final @Nullable StringRef myDeprecatesSinceRef;

  protected PhpNamedStubBase(StubElement parent, @NotNull IElementType elementType, StringRef name, short flags, @Nullable StringRef deprecatesSinceRef) {
    super(parent, elementType, name);

    myFlags = flags;

    myDeprecatesSinceRef = deprecatesSinceRef;
  }

  public @Nullable String getDeprecatedSinceVersion() {
    // StringUtil.nullize turns an empty string into null, so an empty stored version and a missing
    // one both give null.
    return myDeprecatesSinceRef != null ? StringUtil.nullize(myDeprecatesSinceRef.getString()) : null;
  }

  @Override
  public boolean isInternal() {
    return (myFlags & INTERNAL) != 0;
  }

  public short getFlags() {
    return myFlags;
  }

  public boolean hasDocComment() {
    return (myFlags & HAS_DOC_COMMENT) != 0;
  }

  /**
   * Returns HAS_DOC_COMMENT or 0, the starting value for the subclasses' packFlags methods.
   */
  public static short packDocCommentPresence(PhpNamedElement psi) {
    return psi.getDocComment() != null ? HAS_DOC_COMMENT : 0;
  }
}
