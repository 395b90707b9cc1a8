/*
 * PSI reference for an array index access, whose value is its first PSI child. Local and global
 * name resolution both yield empty sets. The type comes from `PhpCodeInsightUtil.getLocalType`.
 * Rename and rebinding return null and leave the tree as is.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArrayIndexImpl extends PhpReferenceImpl implements ArrayIndex {

  public ArrayIndexImpl(final ASTNode astNode) {
    super(astNode);
  }

  @Nullable
  @Override
  public PhpPsiElement getValue() {
    return getFirstPsiChild();
  }

  protected void accept(@NotNull final PhpElementVisitor visitor) {
    visitor.visitPhpArrayIndex(this);
  }

  @NotNull
  @Override
  public Collection<? extends PhpNamedElement> resolveLocal() {
    return Collections.emptySet();
  }

  @NotNull
  @Override
  public PhpType resolveLocalType() {
    // Only a local type is produced; there are no named targets to resolve.
    return PhpCodeInsightUtil.getLocalType(this);
  }

  @NotNull
  @Override
  public Collection<? extends PhpNamedElement> resolveGlobal(final boolean incompleteCode) {
    return Collections.emptySet();
  }

  @NotNull
  @Override
  public Collection<String> getSignatureParts() {
    // Every index returns the same single signature part regardless of its contents, so signatures
    // built from it do not vary by index.
    return Collections.singletonList("#A");
  }

  @Override
  public PsiElement handleElementRename(@NotNull final String newElementName) throws IncorrectOperationException {
    return null;
  }

  @Override
  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    return null;
  }

  @Override
  public boolean isReferenceTo(@NotNull final PsiElement element) {
    // The element must be an `ArrayIndex` equal to `resolve()`. It must then also appear by
    // identity among the `multiResolve(false)` results, so equality alone does not make it a
    // match.
    if (!(element instanceof ArrayIndex) || !element.equals(resolve())) {
      return false;
    }
    ResolveResult[] resolveResults = multiResolve(false);
    return Arrays.stream(resolveResults).anyMatch(resolveResult -> element == resolveResult.getElement());
  }
}
