/*
 * Index-time snapshot of a PHP class method. It combines the modifier bits of PhpMemberStubImpl
 * with the same extra data PhpFunctionStubImpl keeps for functions: declared type, doc exceptions,
 * deprecation info, language-level range, language type map and custom index map. packFlags builds
 * the flag short from the PSI method, and the constructor hands it up to PhpNamedStubBase, where
 * every bit getter reads it. All fields are final and set once.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMethodStubImpl extends PhpMemberStubImpl<Method> implements PhpMethodStub, PhpAvailableInLanguageLevelRangeElement,
                                                                                  PhpCustomIndexAwareStub {

  private final Collection<String> myDocExceptions;
  private final PhpType myDeclaredType;
  private final PhpDeprecationAttributeOwner.@Nullable PhpDeprecationInfo myDeprecationInfo;
  private final @Nullable StringRef myLanguageLevelFrom;
  private final @Nullable StringRef myLanguageLevelTo;
  private final PhpLanguageTypeMap myLanguageTypeMap;
  private final @NotNull Int2ObjectMap<Object> myCustomIndexMap;

  /**
   * References are kept as given. The flags value must follow the packFlags layout, since the
   * modifier getters, isInternal and isReturningByReference each read a fixed bit of it.
   */
  public PhpMethodStubImpl(final StubElement parent, final @NotNull IElementType elementType, final StringRef name, final short flags,
                           final @NotNull Collection<String> docExceptions, final StringRef deprecatedSinceRef, final PhpType declaredType,
                           final PhpDeprecationAttributeOwner.@Nullable PhpDeprecationInfo deprecationInfo,
                           final @Nullable StringRef languageLevelFrom, final @Nullable StringRef languageLevelTo,
                           final @Nullable PhpLanguageTypeMap languageTypeMap,
                           @NotNull Int2ObjectMap<Object> customIndexMap) {
    super(parent, elementType, name, flags, deprecatedSinceRef);
    myDocExceptions = docExceptions;
    myDeclaredType = declaredType;
    myDeprecationInfo = deprecationInfo;
    myLanguageLevelFrom = languageLevelFrom;
    myLanguageLevelTo = languageLevelTo;
    myLanguageTypeMap = languageTypeMap;
    myCustomIndexMap = customIndexMap;
  }

  /**
   * These overrides only delegate to PhpMemberStubImpl, so the bit tests there stay the single
   * place where modifiers are decoded.
   */
  @Override
  public boolean isStatic() {
    return super.isStatic();
  }

  @Override
  public boolean isFinal() {
    return super.isFinal();
  }

  @Override
  public boolean isAbstract() {
    return super.isAbstract();
  }

  @Override
  public boolean isPrivate() {
    return super.isPrivate();
  }

  @Override
  public boolean isProtected() {
    return super.isProtected();
  }

  @Override
  public PhpDeprecationAttributeOwner.@Nullable PhpDeprecationInfo getDeprecationInfo() {
    return myDeprecationInfo;
  }

  @Override
  public @NotNull PhpType getDeclaredType() {
    return myDeclaredType;
  }

  @Override
  public boolean isReturningByReference() {
    // Reuses the function stub's bit 32, which does not overlap the member bits 1 to 16 or the
    // doc-comment and internal bits.
    return (myFlags & PhpFunctionStubImpl.BY_REFERENCE) != 0;
  }

  @Override
  public @NotNull Collection<String> getDocExceptions() {
    return myDocExceptions;
  }

  @Override
  public @Nullable String getAvailableInLanguageLevelFrom() {
    // A missing lower or upper bound yields null; otherwise the referenced string is returned.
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
   * Each true PSI property ORs one bit onto the doc-comment bit. Private and protected both come
   * from a single getAccess value, so at most one of them is set. Example: a protected static
   * method that returns by reference and has no doc comment gives 16 | 1 | 32 = 49.
   */
  public static short packFlags(@NotNull Method psi) {
    short flags = packDocCommentPresence(psi);
    if (psi.isStatic()) {
      flags |= STATIC;
    }
    if (psi.isAbstract()) {
      flags |= ABSTRACT;
    }
    if (psi.isFinal()) {
      flags |= FINAL;
    }
    if (psi.getAccess() == PhpModifier.Access.PRIVATE) {
      flags |= PRIVATE;
    }
    if (psi.getAccess() == PhpModifier.Access.PROTECTED) {
      flags |= PROTECTED;
    }
    if (psi.isInternal()) {
      flags |= INTERNAL;
    }
    if (psi.isReturningByReference()) {
      flags |= PhpFunctionStubImpl.BY_REFERENCE;
    }
    return flags;
  }
}
