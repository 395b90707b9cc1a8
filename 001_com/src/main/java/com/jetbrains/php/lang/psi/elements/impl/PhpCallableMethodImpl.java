/*
 * Provides the PSI element for a method reference used as a callable, which resolves to methods
 * and always reports a closure type. Name lookup, global and subclass resolution, and `resolve()`
 * are handed to static helpers on `MethodReferenceImpl` and `MemberReferenceImpl`. Member lookup
 * asks the target class for methods by this element's name and copies the overloads into a new
 * set.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCallableMethodImpl extends PhpBaseMemberReference implements PhpCallableMethod {
  public PhpCallableMethodImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpCallableMethod(this);
  }

  @Override
  public @Nullable ASTNode getNameNode() {
    return getNode().findChildByType(MethodReferenceImpl.NN);
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveLocal() {
    return MemberReferenceImpl.resolveLocal(this);
  }

  @Override
  public @NotNull PhpType resolveLocalType() {
    return PhpType.CLOSURE;
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    return resolveGlobal(MemberReferenceImpl.CLASS_REFERENCE_TYPE_PROVIDER);
  }

  @Override
  public @NotNull Set<? extends PhpNamedElement> resolveMember(@NotNull PhpClass klass, boolean localOnly) {
    return resolveMemberWithGenerics(klass, localOnly, null);
  }

  @Override
  public @NotNull Set<? extends PhpNamedElement> resolveMemberWithGenerics(@NotNull PhpClass klass,
                                                                           boolean localOnly,
                                                                           @Nullable String genericInstantiationType) {
    // With `localOnly` set, only methods declared on `klass` itself are searched. Otherwise the
    // search goes through `PhpClassImpl.findMethodsByName`, starting from a fresh empty set and
    // passing the optional generic instantiation type.
    PhpClass.PhpOverloadedMethods methods = localOnly
                                            ? klass.findOwnMethodsByName(getName())
                                            : PhpClassImpl.findMethodsByName(klass, getName(), new HashSet<>(), genericInstantiationType);
    // Copying into a `HashSet` collapses duplicate overloads and gives the caller its own set.
    return new HashSet<>(methods.getMethods());
  }

  @Override
  protected boolean resolveInSubclasses(Set<PhpNamedElement> result) {
    return MethodReferenceImpl.resolveInSubclasses(result, getClassReference());
  }

  @Override
  public @Nullable PsiElement resolve() {
    return MethodReferenceImpl.resolve(this);
  }

  @Override
  public @NotNull Collection<String> getSignatureParts() {
    return PhpCallableFunctionImpl.SIGNATURE_PARTS;
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    // A trait use rule needs its own check that the rule names this method; every other target
    // type uses the inherited member-reference logic.
    if (element instanceof PhpTraitUseRule) {
      return MethodReferenceImpl.isReferenceToTraitUseRule(this, (PhpTraitUseRule)element);
    }
    return super.isReferenceTo(element);
  }
}
