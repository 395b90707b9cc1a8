/*
 * PSI element for a PHP use list, built from either an AST node or a stub, that answers what the
 * list declares and which form it has. Declarations and the namespace prefix are read from the
 * braces node when the list is grouped, and from the list itself otherwise. The form is decided by
 * the parent (a class means a trait import) and by a const or function keyword child. A static
 * helper finds a trailing comma in either the braces form or a parenthesized variable list.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.stubs.PhpUseListStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUseListImpl extends PhpPsiElementImpl<PhpUseListStub> implements PhpUseList {
  public PhpUseListImpl(ASTNode node) {
    super(node);
  }

  public PhpUseListImpl(PhpUseListStub stub) {
    super(stub, PhpStubElementTypes.USE_LIST);
  }

  @Override
  public PhpUse @NotNull [] getDeclarations() {
    // In grouped form the declarations sit inside the braces node, so the search descends into it;
    // otherwise they are direct children of the list.
    PsiElement useBraces = PhpPsiUtil.getChildOfType(this, PhpElementTypes.USE_BRACES);
    List<PhpUse> children = PhpPsiUtil.getChildren(useBraces != null ? useBraces : this, PhpUse.INSTANCEOF);
    // An empty result returns the shared empty array instead of allocating a new one.
    return children.isEmpty() ? PhpUse.EMPTY_ARRAY : children.toArray(PhpUse.EMPTY_ARRAY);
  }

  @Override
  public @Nullable PhpNamespaceReference getNamespaceReference() {
    PsiElement useBraces = PhpPsiUtil.getChildOfType(this, PhpElementTypes.USE_BRACES);
    // The prefix reference is looked up only inside the braces node, so it belongs to the grouped
    // form.
    return (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(useBraces, PhpNamespaceReference.INSTANCEOF);
  }

  @Override
  public boolean isTraitImport() {
    // Decided only by the parent: a use list whose stub or PSI parent is a class imports traits,
    // and getStubOrPsiParent keeps this working on stub-backed elements.
    return PsiTreeUtil.getStubOrPsiParent(this) instanceof PhpClass;
  }

  @Override
  public boolean isOfConst() {
    return PhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwCONST) != null;
  }

  @Override
  public boolean isOfFunction() {
    return PhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwFUNCTION) != null;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpUseList(this);
  }

  public static @Nullable PsiElement getTrailingComma(@NotNull PhpUseList useList) {
    PsiElement useBraces = PhpPsiUtil.getChildOfType(useList, PhpElementTypes.USE_BRACES);
    if (useBraces != null) {
      Condition<PsiElement> ignore = Conditions.or(PhpPsiUtil.PSI_WHITE_SPACE_INSTANCEOF, PhpPsiUtil.PSI_COMMENT_INSTANCEOF);
      // Skips whitespace and comments back from the braces node's last child, so in `use A\{B, C,
      // }` the comma after C is found.
      PsiElement trailingComma = PhpPsiUtil.getPrevSibling(useBraces.getLastChild(), ignore);
      return PhpPsiUtil.isOfType(trailingComma, PhpTokenTypes.opCOMMA) ? trailingComma : null;
    }
    else {
      PsiElement rParen = useList.getLastChild();
      // Without a closing parenthesis as the last child there is no parenthesized list to inspect.
      if (rParen == null || rParen.getNode().getElementType() != PhpTokenTypes.chRPAREN) {
        return null;
      }
      // Walks back to the nearest variable or comma, and only a comma reached first counts: `($a,
      // $b,)` gives the comma, while `($a, $b)` stops at $b and returns null.
      PsiElement trailingComma = PhpPsiUtil.getPrevSiblingByCondition(rParen, e -> e instanceof Variable || PhpPsiUtil.isOfType(e, PhpTokenTypes.opCOMMA));
      return PhpPsiUtil.isOfType(trailingComma, PhpTokenTypes.opCOMMA) ? trailingComma : null;
    }
  }
}
