/*
 * Makes a new-expression act as a reference by passing its resolve and naming queries to its class
 * reference child. Its arguments come from its parameter list. When there is no class reference,
 * each delegating method gives an empty result: an empty collection, a new empty PhpType, or
 * false.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.Collection;
import java.util.Collections;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "new Foo($a)" (or "new class(...) {...}"): it names no identifier of its own, so the class reference in it is the
 * reference that resolves (to the class's constructor); this expression answers with what that reference names.
 */
public class NewExpressionImpl extends PhpReferenceImpl implements NewExpression {
  public NewExpressionImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable ClassReference getClassReference() {
    // The first ClassReference among the direct children. A class reference inside an argument
    // sits in the parameter list, so it is not picked.
    return PsiTreeUtil.getChildOfType(this, ClassReference.class);
  }

  @Override
  public @Nullable ParameterList getParameterList() {
    return PsiTreeUtil.getChildOfType(this, ParameterList.class);
  }

  /** As for other expressions, the first PHP element in it: here the class reference (or the anonymous class). */
  @Override
  public @Nullable PhpPsiElement getValue() {
    return getFirstPsiChild();
  }

  @Override
  public PsiElement @NotNull [] getParameters() {
    ParameterList parameterList = getParameterList();
    // Without a parameter list, as in "new Foo", the arguments are the shared empty array.
    return parameterList != null ? parameterList.getParameters() : PsiElement.EMPTY_ARRAY;
  }

  @Override
  public @NotNull Collection<String> getSignatureParts() {
    ClassReference reference = getClassReference();
    // The signature parts are those of the class reference; an empty list when there is none.
    return reference != null ? reference.getSignatureParts() : Collections.emptyList();
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveLocal() {
    ClassReference reference = getClassReference();
    // Local resolution is that of the class reference itself; an empty collection when there is
    // none.
    return reference != null ? reference.resolveLocal() : Collections.emptyList();
  }

  @Override
  public @NotNull PhpType resolveLocalType() {
    ClassReference reference = getClassReference();
    // A new empty PhpType on each call when there is no class reference.
    return reference != null ? reference.resolveLocalType() : new PhpType();
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    ClassReference reference = getClassReference();
    // incompleteCode is passed through unchanged to the class reference.
    return reference != null ? reference.resolveGlobal(incompleteCode) : Collections.emptyList();
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    ClassReference reference = getClassReference();
    // True only when the class reference itself refers to the element; false when there is no
    // class reference.
    return reference != null && reference.isReferenceTo(element);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpNewExpression(this);
  }
}
