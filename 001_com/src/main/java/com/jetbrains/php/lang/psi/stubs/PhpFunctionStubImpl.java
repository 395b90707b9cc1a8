/*
 * Holds the index-time snapshot of a PHP function. The name, packed flags and deprecation version
 * go to PhpNamedStubBase, while this class keeps the declared type, doc-declared exceptions,
 * deprecation attribute info, language-level range, language type map and a custom index map.
 * Callers compute the flag short with packFlags from the PSI function and pass it to the
 * constructor, and isReturningByReference later reads the same bit back. Every field is final and
 * set once in the constructor.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFunctionStubImpl extends PhpNamedStubBase<Function> implements PhpFunctionStub, PhpAvailableInLanguageLevelRangeElement,
                                                                                    PhpCustomIndexAwareStub {

  /**
   * Bit 32 lies above the member bits 1 to 16 and below HAS_DOC_COMMENT (8192) and INTERNAL
   * (16384), so PhpMethodStubImpl can reuse it in the same short without collisions.
   */
  public static final short BY_REFERENCE = 32;

  private final Collection<String> myDocExceptions;
  private final PhpType myDeclaredType;
  private final PhpDeprecationAttributeOwner.@Nullable PhpDeprecationInfo myDeprecationInfo;
  private final @Nullable StringRef myLanguageLevelFrom;
  private final @Nullable StringRef myLanguageLevelTo;
  private final @Nullable PhpLanguageTypeMap myLanguageTypeMap;
  private final @NotNull Int2ObjectMap<Object> myCustomIndexMap;

  /**
   * The collection and map references are stored as passed. The flags argument is expected in the
   * layout packFlags produces, because isReturningByReference and isInternal test fixed bits of
   * it.
   */
  public PhpFunctionStubImpl(final StubElement parent, final @NotNull IElementType elementType, final StringRef Name,
                             final short flags,
                             final @NotNull Collection<String> docExceptions,
                             final StringRef deprecatedSinceRef,
                             final PhpType declaredType,
                             PhpDeprecationAttributeOwner.@Nullable PhpDeprecationInfo deprecationInfo,
                             @Nullable StringRef languageLevelFrom,
                             @Nullable StringRef languageLevelTo,
                             @Nullable PhpLanguageTypeMap languageTypeMap,
                             @NotNull Int2ObjectMap<Object> customIndexMap) {
    super(parent, elementType, Name, flags, deprecatedSinceRef);
    myDocExceptions = docExceptions;
    myDeclaredType = declaredType;
    myDeprecationInfo = deprecationInfo;
    myLanguageLevelFrom = languageLevelFrom;
    myLanguageLevelTo = languageLevelTo;
    myLanguageTypeMap = languageTypeMap;
    myCustomIndexMap = customIndexMap;
  }

  @Override
  public @NotNull PhpType getDeclaredType() {
    return myDeclaredType;
  }

  @Override
  public @NotNull Collection<String> getDocExceptions() {
    return myDocExceptions;
  }

  @Override
  public boolean isReturningByReference() {
    return (myFlags & BY_REFERENCE) != 0;
  }

  @Override
  public PhpDeprecationAttributeOwner.@Nullable PhpDeprecationInfo getDeprecationInfo() {
    return myDeprecationInfo;
  }

  @Override
  public @Nullable String getAvailableInLanguageLevelFrom() {
    // The StringRef is turned into a String only on request, and a missing bound stays null.
    return myLanguageLevelFrom != null ? myLanguageLevelFrom.getString() : null;
  }

  @Override
  public @Nullable String getAvailableInLanguageLevelTo() {
    return myLanguageLevelTo != null ? myLanguageLevelTo.getString() : null;
  }

  public @Nullable PhpLanguageTypeMap getLanguageTypeMap() {
    return myLanguageTypeMap;
  }

  @Override
  public @NotNull Int2ObjectMap<Object> getCustomIndexMap() {
    return myCustomIndexMap;
  }

  /**
   * Starts from the doc-comment bit and ORs in one bit per true property; static, abstract and
   * visibility bits are never set here. Example: an internal function with a doc comment that
   * returns by reference packs to 8192 | 16384 | 32 = 24608.
   */
  public static short packFlags(final @NotNull Function psi) {
    short flags = packDocCommentPresence(psi);
    if (psi.isInternal()) {
      flags |= INTERNAL;
    }
    if (psi.isReturningByReference()) {
      flags |= BY_REFERENCE;
    }
    return flags;
  }
}
