/*
 * Resolves a PHP goto statement to the labels with its name, searching only the nearest enclosing
 * function or method, or the whole file when the goto sits outside any function. Both resolveLocal
 * and resolveGlobal walk that scope with PhpGotoBaseVisitor. The visitor descends into a function
 * or method only when it is the scope itself, so labels declared in nested declarations are never
 * collected. Renaming swaps in a new name node, binding is unsupported, and isReferenceTo compares
 * identity with the resolved label.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpGotoImpl extends PhpReferenceImpl implements PhpGoto {

  public PhpGotoImpl(ASTNode node) {
    super(node);
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpGoto(this);
  }

  public @NotNull Collection<? extends PhpNamedElement> resolveLocal() {
    return resolveLocal(this);
  }

  /**
   * Collects every label in the scope whose name matches the goto's name under PhpLangUtil.equals.
   * The HashSet keeps each label once, and the result is empty when nothing matches. For example,
   * "goto end;" inside function f finds "end:" in f's body but not an "end:" inside a function
   * declared within f.
   */
  private static Collection<? extends PhpNamedElement> resolveLocal(PhpGoto aGoto) {
    final Set<PhpGotoLabel> results = new HashSet<>();
    PsiElement scope = getVisibilityScope(aGoto);
    scope.accept(new PhpGotoBaseVisitor(scope) {
      @Override
      public void visitPhpGotoLabel(PhpGotoLabel label) {
        // The goto's name is read again for each visited label rather than once before the walk.
        final CharSequence labelName = aGoto.getNameCS();
        if (PhpLangUtil.equals(labelName, label.getNameCS())) {
          results.add(label);
        }
      }
    });
    return results;
  }

  /**
   * Get the visibility scope of the given element
   */
  public static @NotNull PsiElement getVisibilityScope(PsiElement element) {
    // The nearest Function ancestor is taken, with the element itself excluded by the strict flag.
    PsiElement scope = PhpPsiUtil.getParentOfClass(element, true, Function.class);
    if (scope == null) {
      // A top-level goto falls back to the file, so the walk covers the file while still skipping
      // the bodies of functions and methods.
      scope = element.getContainingFile();
    }
    return scope;
  }

  public @NotNull PhpType resolveLocalType() {
    return PhpType.EMPTY;
  }


  public @NotNull Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    // Global resolution reuses the local walk and ignores incompleteCode, because the result is
    // always bounded by the visibility scope.
    return resolveLocal(this);
  }

  @Override
  public @NotNull Collection<String> getSignatureParts() {
    return Collections.emptyList();
  }

  /**
   * Builds a constant reference from the new name only to borrow its name node, then replaces the
   * old name node under the same parent. Nothing changes when there is no name node, the name is
   * null, or the name is unchanged. The element itself is always returned.
   */
  public PsiElement handleElementRename(@NotNull String name) throws IncorrectOperationException {
    ASTNode n = getNameNode();
    if (n != null && name != null && !name.equals(getName())) {
      ConstantReference ref = PhpPsiElementFactory.createConstantReference(getProject(), name);
      ASTNode nn = ref.getNameNode();
      assert nn != null;
      ASTNode parent = n.getTreeParent();
      parent.replaceChild(n, nn);
    }
    return this;
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new UnsupportedOperationException("Method bindToElement is not yet implemented in " + getClass().getName());
  }

  public boolean isReferenceTo(@NotNull PsiElement element) {
    if (element instanceof PhpGotoLabel) {
      // True only when this label is the very object that resolve() returns.
      return element == resolve();
    }
    return false;
  }

  /**
   * Recursive visitor that halts at function and method boundaries. Visiting a Method or Function
   * recurses into its children only when that node is the scope the walk started from.
   */
  public static class PhpGotoBaseVisitor extends PhpRecursiveElementVisitor {
    private final PsiElement scope;

    public PhpGotoBaseVisitor(PsiElement scope) {
      this.scope = scope;
    }

    @Override
    public void visitPhpMethod(Method method) {
      if (scope == method) {
        super.visitElement(method);
      }
    }

    @Override
    public void visitPhpFunction(Function function) {
      if (scope == function) {
        super.visitElement(function);
      }
    }
  }
}
