/*
 * Stub for a PHP class, interface, trait or enum. It keeps the names of related types and a 16-bit
 * flag word. packFlags builds that word from the PSI element when the stub is created. The boolean
 * getters later test single bits of the word, so the bit constants here must stay in step with
 * packFlags. The class's own type is derived from its name.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassStubImpl
  extends PhpNamedTypedStubBase<PhpClass>
  implements PhpClassStub
{
  private final String mySuperclass;
  private final String[] myInterfaces;
  private final String[] myTraits;
  private final String[] myMixins;
  private final StringRef myNamespace;

  /**
   * Each kind or property of the class has its own bit, 0 through 12, and all of them fit in a
   * short. Adding a flag needs a free bit; bit 14 (0x4000) is already taken by the internal marker
   * set in packFlags.
   */
  private static final short INTERFACE = 1 << 0;
  private static final short TRAIT = 1 << 1;
  private static final short FINAL = 1 << 2;
  private static final short ABSTRACT = 1 << 3;
  private static final short HAS_OWN_STATICS = 1 << 4;
  private static final short HAS_METHOD_TAGS = 1 << 5;
  private static final short HAS_PROP_TAGS = 1 << 6;
  private static final short HAS_CON_FIELDS = 1 << 7;
  private static final short DECLARED_IF_NOT_EXISTS = 1 << 8;
  private static final short HAS_TRAIT_USES = 1 << 9;
  /**
   * This is package-private rather than private, so other classes in this package can use it;
   * packFlags below never sets it.
   */
  static final short ALIAS = 1 << 10;
  private static final short ENUM = 1 << 11;
  private static final short READONLY = 1 << 12;

  private final PhpClassStub.PhpConstructorFieldStubData[] myConstructorFieldsStubData;
  private final PhpDeprecationAttributeOwner.PhpDeprecationInfo myDeprecationInfo;
  @NotNull
  private final PhpType myBackedEnumType;

  public PhpClassStubImpl(
    StubElement parent,
    @NotNull IElementType elementType,
    StringRef name,
    StringRef namespace,
    short flags,
    String superclass,
    String[] interfaces,
    String[] traits,
    String[] mixins,
    StringRef deprecatedSinceRef,
    PhpClassStub.PhpConstructorFieldStubData[] data,
    PhpDeprecationAttributeOwner.PhpDeprecationInfo info,
    @NotNull PhpType backedEnumType
  ) {
    // The stub's type is a PhpType that holds just the class name. For example, a name ref of
    // "Foo" gives a type containing "Foo".
    super(parent, elementType, name, new PhpType().add(StringRef.toString(name)), flags, deprecatedSinceRef);

    myNamespace = namespace;
    mySuperclass = superclass;
    myInterfaces = interfaces;
    myTraits = traits;
    myMixins = mixins;
    myConstructorFieldsStubData = data;
    myDeprecationInfo = info;
    myBackedEnumType = backedEnumType;
  }

  @Override
  public String toString() {
    return "PhpClassStubImpl{" + getName() + "}";
  }

  @Override
  public String getSuperclass() {
    return mySuperclass;
  }

  @Override
  public String[] getInterfaces() {
    return myInterfaces;
  }

  @Override
  public String[] getTraits() {
    return myTraits;
  }

  @Override
  public String[] getMixins() {
    return myMixins;
  }

  @Override
  public boolean isInterface() {
    return (myFlags & INTERFACE) != 0;
  }

  @Override
  public boolean isTrait() {
    return (myFlags & TRAIT) != 0;
  }

  @Override
  public boolean isEnum() {
    return (myFlags & ENUM) != 0;
  }

  @Override
  public boolean isAbstract() {
    return (myFlags & ABSTRACT) != 0;
  }

  @Override
  public boolean isReadonly() {
    return (myFlags & READONLY) != 0;
  }

  @Override
  public boolean isFinal() {
    return (myFlags & FINAL) != 0;
  }

  @Override
  public boolean hasOwnStaticMembers() {
    return (myFlags & HAS_OWN_STATICS) != 0;
  }

  @Override
  public boolean hasMethodTags() {
    return (myFlags & HAS_METHOD_TAGS) != 0;
  }

  @Override
  public boolean hasPropertyTags() {
    return (myFlags & HAS_PROP_TAGS) != 0;
  }

  @Override
  public boolean hasConstructorFields() {
    return (myFlags & HAS_CON_FIELDS) != 0;
  }

  @Override
  public PhpClassStub.PhpConstructorFieldStubData[] getConstructionFieldsStubData() {
    return myConstructorFieldsStubData;
  }

  @Override
  public boolean hasTraitUses() {
    return (myFlags & HAS_TRAIT_USES) != 0;
  }

  @Override
  public String getNamespaceName() {
    // A null namespace reference is reported as the empty string, not null.
    return myNamespace != null ? myNamespace.getString() : "";
  }

  public boolean isAlias() {
    return (myFlags & ALIAS) != 0;
  }

  @Override
  public @NotNull PhpType getBackedEnumType() {
    return myBackedEnumType;
  }

  @Override
  public @Nullable PhpDeprecationAttributeOwner.PhpDeprecationInfo getDeprecationInfo() {
    return myDeprecationInfo;
  }

  public boolean isDeclaredIfNotExists() {
    return (myFlags & DECLARED_IF_NOT_EXISTS) != 0;
  }

  /**
   * Starts from the doc-comment presence bits and ORs in one bit for each true property of the PSI
   * class. For example, an abstract interface with no other flags gets INTERFACE|ABSTRACT = 1|8 =
   * 9, plus whatever packDocCommentPresence set.
   */
  public static short packFlags(@NotNull PhpClass psi) {
    short f = packDocCommentPresence(psi);
    if (psi.isInterface()) f |= INTERFACE;
    if (psi.isTrait()) f |= TRAIT;
    if (psi.isAbstract()) f |= ABSTRACT;
    if (psi.isFinal()) f |= FINAL;
    if (psi.hasOwnStaticMembers()) f |= HAS_OWN_STATICS;
    if (psi.hasMethodTags()) f |= HAS_METHOD_TAGS;
    if (psi.hasPropertyTags()) f |= HAS_PROP_TAGS;
    if (psi.hasConstructorFields()) f |= HAS_CON_FIELDS;
    // internal marker bit
    if (psi.isInternal()) f |= 0x4000;
    if (psi.hasTraitUses()) f |= HAS_TRAIT_USES;
    if (psi.isEnum()) f |= ENUM;
    // This flag comes from a static helper on PhpClassImpl rather than from a method on the
    // PhpClass interface.
    if (PhpClassImpl.isDeclaredIfNotExists(psi)) f |= DECLARED_IF_NOT_EXISTS;
    if (psi.isReadonly()) f |= READONLY;
    return f;
  }
}
