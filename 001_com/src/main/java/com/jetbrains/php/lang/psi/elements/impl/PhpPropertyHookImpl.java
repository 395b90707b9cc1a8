/*
 * PSI element for a PHP property hook, a get or set accessor declared inside a property, which
 * this class presents through the method/function API. Flags, hook type and declared type come
 * from the green stub when one is attached and are otherwise read from the AST. Name, FQN,
 * namespace, access and containing class are all derived from the enclosing Field, so a hook with
 * no field falls back to empty strings, public access or null. Return types come from a lazily
 * built PhpScope whose control flow is reset whenever the hook's subtree changes.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.PhpScopeImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpPropertyHookStub;
import com.jetbrains.php.lang.psi.stubs.PhpStubBasedPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPropertyHookImpl extends PhpNamedElementImpl<PhpPropertyHookStub> implements PhpPropertyHook, PhpStubBasedPsiElement<PhpPropertyHookStub> {
  /**
   * Built on first use by getScope and reused afterwards; subtreeChanged clears its contents
   * without discarding the object, so control flow is recomputed after an edit.
   */
  private PhpScope myScope;

  @Override
  public @NotNull PhpType getType() {
    // A short hook takes the type of its single arrow expression directly; a hook with a body gets
    // the type inferred from its scope's control flow.
    PsiElement shortArrowExpr = getShortArrowPropertyHookArgument(this);
    return shortArrowExpr != null
           ? new PhpType().add(FunctionImpl.getType(shortArrowExpr))
           : FunctionImpl.getInferredControlFlowType(getControlFlow(), e -> false);
  }

  @Override
  public @NotNull PhpControlFlow getControlFlow() {
    return getScope().getControlFlow();
  }

  @Override
  public @NotNull Set<CharSequence> getPredefinedVariables() {
    // Reported for get and set hooks alike, because no hook type is checked here.
    return Collections.singleton("value");
  }

  @Override
  public @NotNull PhpScope getScope() {
    // Creation is a plain null check with no locking, so the first caller builds the scope.
    if (myScope == null) {
      myScope = new PhpScopeImpl(this);
    }
    return myScope;
  }

  @Override
  public void subtreeChanged() {
    super.subtreeChanged();

    // Only a scope that has already been built needs clearing; an unbuilt one will be created
    // fresh anyway.
    if (myScope != null) {
      myScope.clear();
    }
  }

  @Override
  public void processDocs(Processor<PhpDocComment> processor) {
    // The processor receives whatever getDocComment finds, which may be null when no doc comment
    // precedes the hook.
    processor.process(getDocComment());
  }

  @Override
  public Method.MethodType getMethodType(boolean allowAmbiguity) {
    return Method.MethodType.PROPERTY_HOOK;
  }

  @Override
  public boolean isStatic() {
    return false;
  }

  @Override
  public boolean isFinal() {
    // Reading the stub when it is present avoids parsing the file's AST just to answer a flag
    // query.
    PhpPropertyHookStub stub = getGreenStub();
    if (stub != null) {
      return stub.isFinal();
    }
    Field containingProperty = getContainingField();
    if (null == containingProperty) return false;
    // A hook counts as final when its property is final or when its own modifier marks it final,
    // which happens only if its modifier list has final and it is not abstract.
    return containingProperty.isFinal() || getModifier().isFinal();
  }

  @Override
  public boolean isAbstract() {
    PhpPropertyHookStub stub = getGreenStub();
    if (stub != null) {
      return stub.isAbstract();
    }
    // Without a stub, a hook is abstract when it is neither the short arrow form nor has a
    // group-statement body, as in a bare declaration ending in a semicolon.
    return !isShort() && null == PhpPsiUtil.getChildByCondition(this, GroupStatement.INSTANCEOF);
  }

  @Override
  public @NotNull PhpModifier getModifier() {
    // The hook's own modifier list only affects abstractness; access is always copied from the
    // containing property.
    PhpModifierList modifierList = PhpPsiUtil.getChildByCondition(this, PhpModifierList.INSTANCEOF);
    Field field = getContainingField();
    if (null == field) {
      // Without a containing field there is no access to inherit, so a fixed public, implemented,
      // dynamic modifier is returned.
      return PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
    }
    return PhpModifier.instance(field.getModifier().getAccess(), getAbstractness(modifierList), PhpModifier.State.DYNAMIC);
  }

  private PhpModifier.Abstractness getAbstractness(@Nullable PhpModifierList list) {
    if (list == null) {
      return isAbstract() ? PhpModifier.Abstractness.ABSTRACT : PhpModifier.Abstractness.IMPLEMENTED;
    }
    // Abstract takes precedence, so a hook that is abstract and also marked final still reports
    // ABSTRACT.
    return isAbstract() ? PhpModifier.Abstractness.ABSTRACT :
           (list.hasFinal() ? PhpModifier.Abstractness.FINAL : PhpModifier.Abstractness.IMPLEMENTED);
  }

  @Override
  public PhpModifier.Access getAccess() {
    return getModifier().getAccess();
  }

  @Override
  public @Nullable PhpReturnType getTypeDeclaration() {
    return null;
  }

  @Override
  public @NotNull PhpType getDeclaredType() {
    PhpPropertyHookStub stub = getGreenStub();
    if (stub != null) {
      return stub.getDeclaredType();
    }
    // Set hooks are declared void, and get hooks inherit the property's declared type; an unknown
    // hook type also takes the property's type, and a hook outside any field gets EMPTY.
    return getHookType() == PhpPropertyHookType.SET ? PhpType.VOID : (null == getContainingField() ? PhpType.EMPTY : getContainingField().getDeclaredType());
  }

  @Override
  public @NotNull PhpType getInferredType() {
    return getType();
  }

  @Override
  public boolean hasRefParams() {
    return false;
  }

  @Override
  public @NotNull PhpType getLocalType(boolean interactive) {
    return getType();
  }

  @Override
  public @Nullable PsiElement getNameIdentifier() {
    ASTNode node = getNameNode();
    if (null == node) {
      return null;
    }
    return node.getPsi();
  }

  @Override
  public @NotNull @NlsSafe String getName() {
    Field containingProperty = getContainingField();
    PhpPropertyHook.PhpPropertyHookType hookType = getHookType();
    if (null == hookType) {
      // Neither a get nor a set keyword was found, so the hook has no usable name.
      return "";
    }
    // With a containing field the name is qualified, e.g. a field named foo gives "foo::" followed
    // by the hook type's keyWord.
    return containingProperty == null
           ? hookType.keyWord
           : (containingProperty.getName() + "::" + hookType.keyWord);
  }

  @Override
  public @NotNull String getFQN() {
    Field containingProperty = getContainingField();
    PhpPropertyHook.PhpPropertyHookType hookType = getHookType();
    if (null == hookType) {
      return "";
    }
    // Same shape as getName but built on the field's FQN, so the qualifier includes the class.
    return containingProperty == null
           ? hookType.keyWord
           : (containingProperty.getFQN() + "::" + hookType.keyWord);
  }

  @Override
  public @NotNull CharSequence getNameCS() {
    return getName();
  }

  @Override
  public @NotNull String getNamespaceName() {
    Field field = getContainingField();
    if (null == field) {
      return "";
    }
    return field.getNamespaceName();
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public @Nullable PhpDocComment getDocComment() {
    // The doc comment is looked up as a preceding sibling, not as a child of the hook.
    return PhpPsiUtil.getPrevSiblingByCondition(this, PhpDocComment.INSTANCEOF);
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.METHOD;
  }

  @Override
  public @Nullable ASTNode getNameNode() {
    // Takes the first child token from the property-hook keyword set, the same token that
    // getReturnByReferenceTokenFromAST anchors on.
    return Arrays.stream(getNode().getChildren(PhpTokenTypes.tsPROPERTY_HOOKS_KEYWORDS)).findFirst().orElse(null);
  }

  @Override
  public @Nullable PhpReturnType getReturnType() {
    return null;
  }

  @Override
  public Collection<String> getDocExceptions() {
    return List.of();
  }

  @Override
  public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
    // Attributes are recognised only when the very first PSI child is an attribute list; anything
    // else yields an empty list.
    PhpAttributesList attributesList = ObjectUtils.tryCast(getFirstPsiChild(), PhpAttributesList.class);
    return attributesList == null ? List.of() : attributesList.getAttributes();
  }

  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    return null;
  }

  @Override
  public @Nullable Field getContainingField() {
    // The upward search stops at a PhpClass, so a hook is never attributed to a field beyond its
    // own class.
    return PhpPsiUtil.getParentByCondition(this, Field.INSTANCEOF, PhpClass.INSTANCEOF);
  }

  @Override
  public @Nullable PhpClass getContainingClass() {
    Field field = getContainingField();
    if (null == field) return null;
    return field.getContainingClass();
  }

  @Override
  public @Nullable ParameterList getParameterList() {
    return PhpPsiUtil.getChildByCondition(this, ParameterList.INSTANCEOF);
  }

  @Override
  public Parameter @NotNull [] getParameters() {
    ParameterList parameterList = getParameterList();
    if (parameterList == null) {
      return Parameter.EMPTY_ARRAY;
    }
    // filterIsInstance drops any element of the list that is not a Parameter before converting to
    // an array.
    return ContainerUtil.filterIsInstance(parameterList.getParameters(), Parameter.class).toArray(Parameter.EMPTY_ARRAY);
  }

  @Override
  public @Nullable Parameter getParameter(int index) {
    ParameterList parameterList = getParameterList();
    if (null == parameterList) {
      return null;
    }
    Parameter[] parameters = getParameters();
    // An index at or beyond the parameter count yields null; e.g. index 1 on a hook with one
    // parameter returns null.
    if (parameters.length <= index) return null;
    return parameters[index];
  }

  @Override
  public PhpPropertyHookType getHookType() {
    PhpPropertyHookStub stub = getGreenStub();
    if (stub != null) {
      return stub.getHookType();
    }
    // A get keyword is checked before set; null results when the node has neither.
    return getNode().findChildByType(PhpTokenTypes.kwGET) != null ? PhpPropertyHookType.GET :
           (getNode().findChildByType(PhpTokenTypes.kwSET) != null ? PhpPropertyHookType.SET : null);
  }

  @Override
  public @NotNull PhpType getDocType() {
    return PhpType.EMPTY;
  }

  @Override
  public boolean isShort() {
    PhpPropertyHookStub stub = getGreenStub();
    if (stub != null) {
      return stub.isShort();
    }
    // Without a stub, the short form is recognised by an opHASH_ARRAY token directly under the
    // hook node.
    return getNode().findChildByType(PhpTokenTypes.opHASH_ARRAY) != null;
  }

  public PhpPropertyHookImpl(ASTNode node) {
    super(node);
  }

  public PhpPropertyHookImpl(PhpPropertyHookStub stub, @NotNull IElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    // Dispatched as a method so that method visitors also process property hooks.
    visitor.visitPhpMethod(this);
  }


  @Nullable
  private static PsiElement getShortArrowPropertyHookArgument(@NotNull PhpPropertyHook hook) {
    return FunctionImpl.getShortArrowArgument(hook);
  }

  @Override
  public boolean isReturningByReference() {
    PhpPropertyHookStub stub = getGreenStub();

    if (stub != null) {
      return stub.isReturningByReference();
    }

    return getReturnByReferenceTokenFromAST() != null;
  }

  @Override
  @Nullable
  public PsiElement getReturnByReferenceTokenFromAST() {
    // The by-reference marker is an opBIT_AND token found among the siblings before the hook
    // keyword, as in a hook declared with & ahead of get; with no keyword there is nothing to
    // search from.
    ASTNode hookKw = getNode().findChildByType(PhpTokenTypes.tsPROPERTY_HOOKS_KEYWORDS);

    return hookKw != null ? PhpPsiUtil.findPrevSiblingOfAnyType(hookKw.getPsi(), PhpTokenTypes.opBIT_AND) : null;
  }
}
