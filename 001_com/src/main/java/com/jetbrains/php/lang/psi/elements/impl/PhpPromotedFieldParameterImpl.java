/*
 * Constructor parameter that also declares a class property (a promoted field), so it exposes the
 * Field API on top of ParameterImpl. Readonly, final, access and property-hook queries read the
 * green stub when one exists and otherwise inspect the parameter's tokens and its containing
 * class, so the values stored in the stub and the values derived from PSI must agree. Doc lookups
 * try the parameter's own doc data first and fall back to field-style tags through FieldImpl
 * helpers. Read and write visibility are resolved separately and combined in getModifier.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.ResolveScopeManager;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpParameterStub;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPromotedFieldParameterImpl extends ParameterImpl implements Field {
  public PhpPromotedFieldParameterImpl(ASTNode node) {
    super(node);
  }

  public PhpPromotedFieldParameterImpl(PhpParameterStub stub) {
    super(stub, PhpStubElementTypes.PROMOTED_FIELD_PARAMETER);
  }

  @Override
  public boolean isConstant() {
    return false;
  }

  @Override
  public boolean isReadonly() {
    // Without a stub, the field is readonly if its containing class is readonly or if the
    // parameter carries its own readonly keyword.
    PhpParameterStub stub = getGreenStub();
    if (stub != null) {
      return stub.isReadonly();
    }
    PhpClass containingClass = getContainingClass();
    if (containingClass != null && containingClass.isReadonly()) {
      return true;
    }
    return FieldImpl.getReadonlyKeyword(this) != null;
  }

  @Override
  public @Nullable PhpClassFieldsList getParentList() {
    // A promoted field is declared in a parameter list rather than in a class fields list, so
    // there is no parent list.
    return null;
  }

  @Nullable
  @Override
  public PhpClass getContainingClass() {
    return PhpPsiUtil.getParentOfClass(this, PhpClass.class);
  }

  @Override
  public @NotNull PhpModifier getModifier() {
    PhpModifier.Access access = getPromotedFieldAccess();
    // Set access is null when no set-visibility modifier is written. The modifier is always
    // IMPLEMENTED and DYNAMIC, meaning never abstract and never static.
    return PhpModifier.instance(access, getPromotedFieldSetAccess(), PhpModifier.Abstractness.IMPLEMENTED, PhpModifier.State.DYNAMIC);
  }

  @Override
  public boolean isPromotedField() {
    return true;
  }

  @Override
  public PhpModifier.@NotNull Access getPromotedFieldAccess() {
    PhpParameterStub stub = getGreenStub();
    if (stub != null) {
      // The stub stores the access as an ordinal into Access.values(), so reordering the enum
      // constants would change how existing stubs decode.
      return PhpModifier.Access.values()[stub.getPromotedFieldAccessIndex()];
    }

    List<PsiElement> tokens = PhpPsiUtil.getChildrenOfType(this, PhpTokenTypes.tsVISIBILITY_MODIFIERS);
    // Set-operation modifiers are skipped so that only the plain visibility keyword decides read
    // access; with no such keyword the result falls through to PUBLIC.
    PsiElement visibilityToken = ContainerUtil.find(tokens, token -> !PhpModifierListImpl.isSetOperationModifier(token));
    if (PhpPsiUtil.isOfType(visibilityToken, PhpTokenTypes.kwPRIVATE)) {
      return PhpModifier.Access.PRIVATE;
    }
    else if (PhpPsiUtil.isOfType(visibilityToken, PhpTokenTypes.kwPROTECTED)) {
      return PhpModifier.Access.PROTECTED;
    }
    else {
      return PhpModifier.Access.PUBLIC;
    }
  }

  private PhpModifier.Access getPromotedFieldSetAccess() {
    List<PsiElement> tokens = PhpPsiUtil.getChildrenOfType(this, PhpTokenTypes.tsVISIBILITY_MODIFIERS);
    // Mirrors getPromotedFieldAccess but keeps only set-operation modifiers; unlike it, this
    // method does not consult the stub.
    PsiElement visibilityToken = ContainerUtil.find(tokens, token -> PhpModifierListImpl.isSetOperationModifier(token));
    if (PhpPsiUtil.isOfType(visibilityToken, PhpTokenTypes.kwPRIVATE)) {
      return PhpModifier.Access.PRIVATE;
    }
    else if (PhpPsiUtil.isOfType(visibilityToken, PhpTokenTypes.kwPROTECTED)) {
      return PhpModifier.Access.PROTECTED;
    }
    else if (PhpPsiUtil.isOfType(visibilityToken, PhpTokenTypes.kwPUBLIC)) {
      return PhpModifier.Access.PUBLIC;
    }
    else {
      // Null means no separate write visibility was declared, and it is passed as such into
      // PhpModifier.instance.
      return null;
    }
  }

  @Override
  public @NotNull SearchScope getUseScope() {
    return ResolveScopeManager.getElementUseScope(this);
  }

  @Override
  protected @NotNull Stream<PhpDocTag> getCustomTags() {
    // Custom tags come from getDocComment, so for a first parameter they may come from the comment
    // attached to the parameter list.
    return FieldImpl.getCustomTags(getDocComment()).stream();
  }

  @Override
  protected @NotNull Collection<? extends PhpDocTag> getDocTagsForFetchingType() {
    Collection<? extends PhpDocTag> parameterDocTags = super.getDocTagsForFetchingType();
    // Tags found through the parameter's own lookup win; field-style native tags are used only
    // when that lookup finds none.
    return !parameterDocTags.isEmpty() ? parameterDocTags
                                       : FieldImpl.getNativeDocTags(this);
  }

  @Override
  public PhpDocComment getDocComment() {
    PhpDocComment docCommentForPromotedProperty = getDocCommentForPromotedProperty();
    // A comment found by the promoted-property lookup takes precedence over the one ParameterImpl
    // would return.
    return docCommentForPromotedProperty != null ? docCommentForPromotedProperty
                                                 : super.getDocComment();
  }

  private @Nullable PhpDocComment getDocCommentForPromotedProperty() {
    PhpDocComment comment = PhpPsiUtil.getDocCommentFor(this);
    if (comment == null) {
      Function function = PhpPsiUtil.getParentOfClass(this, true, Function.class);
      // When no comment is attached directly and this is the function's first parameter, the
      // comment attached to the enclosing parameter list is used instead; the cast assumes the
      // direct parent is that ParameterList.
      if (function != null && function.getParameter(0) == this) {
        return PhpPsiUtil.getDocCommentFor((ParameterList)getParent());
      }
    }
    return comment;
  }

  @Override
  public @NotNull PhpType getDocType() {
    PhpType parameterDocType = super.getDocType();
    // A non-empty parameter doc type is kept; only an empty one falls back to the field-style doc
    // type from FieldImpl.
    return !parameterDocType.isEmpty() ? parameterDocType
                                       : FieldImpl.getDocType(this);
  }

  @Override
  public @NotNull List<PhpPropertyHook> getPropertyHooksList() {
    return FieldImpl.getPropertyHooksList(this);
  }

  @Override
  public boolean hasPropertyHooksContainer() {
    PhpParameterStub stub = getGreenStub();
    if (stub != null) {
      // Without a stub, the answer depends on whether FieldImpl finds a hooks container under this
      // parameter.
      return stub.hasPropertyHooksContainer();
    }
    return FieldImpl.getPropertyHooksContainer(this) != null;
  }

  @Override
  public boolean isVirtualProperty() {
    return FieldImpl.isVirtualProperty(this);
  }

  @Override
  public boolean isPropertyWithAsymmetricVisibility() {
    // Asymmetric visibility holds exactly when a set-operation modifier element is present, such
    // as a `private(set)` form.
    return PhpModifierListImpl.getSetOperationModifierPsiElement(this) != null;
  }

  @Override
  public boolean isFinal() {
    PhpParameterStub stub = getGreenStub();
    if (stub != null) {
      return stub.isFinal();
    }
    // Without a stub, the field is final if the parameter has its own final keyword or its
    // containing class is final.
    if (getFinalKeyword() != null) return true;

    PhpClass clazz = getContainingClass();
    return clazz != null && clazz.isFinal();
  }

  public @Nullable PsiElement getFinalKeyword() {
    return PhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwFINAL);
  }
}
