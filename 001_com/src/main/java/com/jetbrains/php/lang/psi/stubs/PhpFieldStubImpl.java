/*
 * Stub for a class field or class constant. It keeps the default value text, the declared type,
 * deprecation info and a language type map. A 16-bit flag word holds member modifiers in bits
 * shared with other member stubs, plus three field-only bits at 5 to 7. packFlags fills the word
 * from the PSI field, and the getters read single bits back, so both sides must use the same bit
 * positions.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFieldStubImpl
  extends PhpMemberStubImpl<Field>
  implements PhpFieldStub
{
  /**
   * Bits 5 to 7 sit just above the shared member bits 0 to 4, so they must not overlap with them.
   */
  private static final short IS_CONSTANT = 1 << 5;
  private static final short READONLY = 1 << 6;
  private static final short HAS_PROPERTY_HOOKS_CONTAINER = 1 << 7;

  private final StringRef myDefaultValuePresentation;
  private final PhpType myDeclaredType;
  private final PhpDeprecationAttributeOwner.PhpDeprecationInfo myDeprecationInfo;
  private final PhpLanguageTypeMap myMap;

  public PhpFieldStubImpl(StubElement parent, @NotNull IElementType elementType, StringRef name, StringRef defaultValuePresentation,
                          short flags, StringRef deprecatedSinceRef, PhpType declaredType,
                          PhpDeprecationAttributeOwner.PhpDeprecationInfo info, PhpLanguageTypeMap map) {
    super(parent, elementType, name, flags, deprecatedSinceRef);
    myDefaultValuePresentation = defaultValuePresentation;
    myDeclaredType = declaredType;
    myDeprecationInfo = info;
    myMap = map;
  }

  @Override
  public boolean isConstant() {
    return (myFlags & IS_CONSTANT) != 0;
  }

  @Override
  public boolean isReadonly() {
    return (myFlags & READONLY) != 0;
  }

  @Override
  public boolean hasPropertyHooksContainer() {
    return (myFlags & HAS_PROPERTY_HOOKS_CONTAINER) != 0;
  }

  @Override
  public String getDefaultValuePresentation() {
    // Returns null when the field has no stored default value presentation.
    return myDefaultValuePresentation != null ? myDefaultValuePresentation.getString() : null;
  }

  @Override
  public @NotNull PhpType getDeclaredType() {
    return myDeclaredType;
  }

  @Override
  public @Nullable PhpDeprecationAttributeOwner.PhpDeprecationInfo getDeprecationInfo() {
    return myDeprecationInfo;
  }

  @Override
  public @Nullable PhpLanguageTypeMap getLanguageTypeMap() {
    return myMap;
  }


  /**
   * ORs one bit into the doc-comment presence bits for each modifier or property that holds. For
   * example, a private static readonly field gives 1|8|READONLY(64) = 73, before the doc-comment
   * bits are added.
   */
  public static short packFlags(@NotNull Field psi) {
    short f = packDocCommentPresence(psi);

    // bits 0..4 and 0x4000 are shared member flags: static, abstract, final, private, protected, internal
    if (psi.getModifier().isStatic()) f |= 1;
    if (psi.getModifier().isFinal()) f |= 4;
    if (psi.isConstant()) f |= IS_CONSTANT;
    if (psi.getModifier().isPrivate()) f |= 8;
    if (psi.getModifier().isProtected()) f |= 0x10;
    if (psi.isInternal()) f |= 0x4000;
    if (psi.isReadonly()) f |= READONLY;
    if (psi.isAbstract()) f |= 2;
    if (psi.hasPropertyHooksContainer()) f |= HAS_PROPERTY_HOOKS_CONTAINER;

    return f;
  }
}
