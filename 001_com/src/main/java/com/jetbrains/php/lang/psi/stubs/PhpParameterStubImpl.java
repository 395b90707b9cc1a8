/*
 * Keeps the stored facts about a function parameter so they can be read without the full syntax
 * tree. packFlags runs on the live parameter element and folds its boolean traits into a short,
 * each trait in its own bit on top of whatever packDocCommentPresence sets. The constructor
 * receives that short, and the is... methods test the same bits back. Types, default value text,
 * promotion data, deprecation info and language level bounds are passed in separately and returned
 * as stored, with StringRef values unwrapped to strings on read.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterStubImpl extends PhpNamedStubBase<Parameter> implements PhpParameterStub, PhpDeprecationInfoOwnerStub, PhpAvailableInLanguageLevelRangeElement {
  /**
   * These are the bit masks for myFlags, each one bit wide: 1, 2, 4, 8, 16 and 32. A parameter
   * that is both by-reference and optional packs to 1 | 2 = 3.
   */
  private static final int PASS_BY_REF = 1;
  private static final int OPTIONAL = 1 << 1;
  private static final int VARIADIC = 1 << 2;
  private static final int READONLY = 1 << 3;
  private static final int HAS_PROPERTY_HOOKS_CONTAINER = 1 << 4;
  private static final int FINAL = 1 << 5;
  private final StringRef myDefaultValuePresentation;
  private final PhpType myDeclaredType;
  private final PhpType myDefaultValueType;
  private final boolean myPromotedField;
  private final int myPromotedFieldAccessIndex;
  private final PhpDeprecationAttributeOwner.PhpDeprecationInfo myDeprecationInfo;
  private final @Nullable StringRef myLanguageLevelFrom;
  private final @Nullable StringRef myLanguageLevelTo;
  private final PhpLanguageTypeMap myLanguageTypeMap;
  private boolean myComputableCompileTimeDefaultValue;

  public PhpParameterStubImpl(StubElement parent,
                              final @NotNull IElementType elementType,
                              final StringRef name,
                              short flags,
                              final @Nullable StringRef defValuePresentation,
                              PhpType declaredType,
                              PhpType defaultValueType,
                              boolean promotedField,
                              int promotedFieldAccessIndex,
                              PhpDeprecationAttributeOwner.PhpDeprecationInfo deprecationInfo,
                              @Nullable StringRef languageLevelFrom,
                              @Nullable StringRef languageLevelTo,
                              PhpLanguageTypeMap languageTypeMap,
                              boolean computableCompileTimeDefaultValue) {
    super(parent, elementType, name, flags, null);
    myDefaultValuePresentation = defValuePresentation;
    myDeclaredType = declaredType;
    myDefaultValueType = defaultValueType;
    myPromotedField = promotedField;
    myPromotedFieldAccessIndex = promotedFieldAccessIndex;
    myDeprecationInfo = deprecationInfo;
    myLanguageLevelFrom = languageLevelFrom;
    myLanguageLevelTo = languageLevelTo;
    myLanguageTypeMap = languageTypeMap;
    myComputableCompileTimeDefaultValue = computableCompileTimeDefaultValue;
  }

  @Override
  public boolean isPassByRef() {
    return (myFlags & PASS_BY_REF) != 0;
  }

  @Override
  public boolean isOptional() {
    return (myFlags & OPTIONAL) != 0;
  }

  @Override
  public boolean isVariadic() {
    return (myFlags & VARIADIC) != 0;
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
  public boolean isFinal() {
    return (myFlags & FINAL) != 0;
  }

  @Override
  public @Nullable String getDefaultValuePresentation() {
    // Returns null when no default value text was supplied; otherwise the stored reference is
    // unwrapped to its string.
    return myDefaultValuePresentation != null ? myDefaultValuePresentation.getString() : null;
  }

  @Override
  public boolean isPromotedField() {
    return myPromotedField;
  }

  @Override
  public int getPromotedFieldAccessIndex() {
    return myPromotedFieldAccessIndex;
  }

  @Override
  public PhpType getDefaultValueType() {
    return myDefaultValueType;
  }

  @Override
  public @NotNull PhpType getDeclaredType() {
    return myDeclaredType;
  }

  @Override
  public @Nullable PhpDeprecationAttributeOwner.PhpDeprecationInfo getDeprecationInfo() {
    return myDeprecationInfo;
  }

  /**
   * Annotated nullable and returns whatever map the constructor received.
   */
  public @Nullable PhpLanguageTypeMap getLanguageTypeMap() {
    return myLanguageTypeMap;
  }

  @Override
  public @Nullable String getAvailableInLanguageLevelFrom() {
    // Both language level bounds are optional, and a null bound comes back as null rather than as
    // a string.
    return myLanguageLevelFrom != null ? myLanguageLevelFrom.getString() : null;
  }

  @Override
  public @Nullable String getAvailableInLanguageLevelTo() {
    return myLanguageLevelTo != null ? myLanguageLevelTo.getString() : null;
  }

  public boolean isComputableCompileTimeDefaultValue() {
    return myComputableCompileTimeDefaultValue;
  }

  /**
   * Must use the same masks the getters test, since these bits are exactly what the stub reads
   * back. It starts from the doc comment presence bits, then ORs in one mask per trait; a
   * variadic, readonly promoted parameter adds 4 | 8 = 12.
   */
  public static short packFlags(final @NotNull Parameter psi) {
    short f = packDocCommentPresence(psi);
    if (psi.isPassByRef()) {
      f |= PASS_BY_REF;
    }
    if (psi.isOptional()) {
      f |= OPTIONAL;
    }
    if (psi.isVariadic()) {
      f |= VARIADIC;
    }
    // The && stops before the cast for plain parameters, so only a parameter that reports itself
    // as promoted is cast. Any such parameter must be a PhpPromotedFieldParameterImpl, or the cast
    // throws ClassCastException.
    if (psi.isPromotedField() && ((PhpPromotedFieldParameterImpl)psi).isReadonly()) {
      f |= READONLY;
    }
    if (psi.isPromotedField() && ((PhpPromotedFieldParameterImpl)psi).hasPropertyHooksContainer()) {
      f |= HAS_PROPERTY_HOOKS_CONTAINER;
    }
    if (psi.isPromotedField() && ((PhpPromotedFieldParameterImpl)psi).isFinal()) {
      f |= FINAL;
    }
    return f;
  }
}
