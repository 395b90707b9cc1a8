/*
 * Reports which modifiers a PHP declaration's modifier list carries by reading keyword tokens
 * among its AST children. The visibility checks skip asymmetric set-visibility keywords, so for
 * "public private(set)" hasPublic is true and hasPrivate is false. The static helpers detect a
 * visibility keyword followed by set, across whitespace and parentheses. They also locate that
 * keyword for a modifier list, a promoted constructor parameter or a field.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chLPAREN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.chRPAREN;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwABSTRACT;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwFINAL;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwPRIVATE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwPROTECTED;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwPUBLIC;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwSET;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwSTATIC;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.tsVISIBILITY_MODIFIERS;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getChildrenOfType;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;

public class PhpModifierListImpl extends PhpASTElementImpl implements PhpModifierList {
  public PhpModifierListImpl(ASTNode node) {
    super(node);
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpModifierList(this);
  }

  public boolean hasPublic() {
    return getVisibilityModifier(kwPUBLIC) != null;
  }

  public boolean hasProtected() {
    return getVisibilityModifier(kwPROTECTED) != null;
  }

  public boolean hasPrivate() {
    return getVisibilityModifier(kwPRIVATE) != null;
  }

  private @Nullable ASTNode getVisibilityModifier(IElementType kw) {
    // Returns the first child of the given keyword type that is not a set-visibility modifier, or
    // null when every such child is one or none exists.
    return ContainerUtil.find(getNode().getChildren(TokenSet.create(kw)), visibilityModifier -> !isSetOperationModifier(visibilityModifier));
  }

  public boolean hasFinal() {
    // Unlike the visibility checks, final, abstract and static are plain presence tests on the
    // first matching child.
    return getNode().findChildByType(kwFINAL) != null;
  }

  public boolean hasAbstract() {
    return getNode().findChildByType(kwABSTRACT) != null;
  }

  public boolean hasStatic() {
    return getNode().findChildByType(kwSTATIC) != null;
  }

  public boolean hasReadonly() {
    return FieldImpl.getReadonlyKeyword(this) != null;
  }

  @Override
  public String toString() {
    return PhpPsiElementImpl.toStringWithValue(this, getText());
  }

  public static boolean isSetOperationModifier(@Nullable final PsiElement visibilityModifier) {
    return visibilityModifier != null && isSetOperationModifier(visibilityModifier.getNode());
  }

  public static boolean isSetOperationModifier(@Nullable final ASTNode visibilityModifierNode) {
    if (!isOfType(visibilityModifierNode, tsVISIBILITY_MODIFIERS)) {
      return false;
    }

    ASTNode nextLeaf = visibilityModifierNode.getTreeNext();
    // Skips whitespace and both parentheses, so "private(set)" and "private ( set )" both match.
    // The first other token decides: "private static" stops at static and yields false.
    while (nextLeaf != null && isOfType(nextLeaf, TokenType.WHITE_SPACE, chRPAREN, chLPAREN)) {
      nextLeaf = nextLeaf.getTreeNext();
    }

    return nextLeaf != null && nextLeaf.getElementType() == kwSET;
  }

  /**
   * Finds the visibility keyword that governs set access, or returns null. For a modifier list, it
   * starts at the first set token and looks backwards. For a promoted parameter, it takes the
   * first visibility child followed by set. For a field, it uses the modifier list of its
   * declaration list. Any other element type also yields null.
   */
  public static @Nullable PsiElement getSetOperationModifierPsiElement(final @Nullable PsiElement element) {
    if (element == null) {
      return null;
    }

    if (element instanceof PhpModifierList) {
      final PhpModifierList modifierList = (PhpModifierList)element;
      ASTNode setNode = modifierList.getNode().findChildByType(kwSET);
      if (setNode == null) {
        return null;
      }

      ASTNode lastNode = setNode.getTreePrev();
      // This is the backward mirror of the forward scan in isSetOperationModifier: the nearest
      // token that is not whitespace or a parenthesis must be a visibility keyword.
      while (lastNode != null && isOfType(lastNode, TokenType.WHITE_SPACE, chRPAREN, chLPAREN)) {
        lastNode = lastNode.getTreePrev();
      }

      return isOfType(lastNode, tsVISIBILITY_MODIFIERS) ? lastNode.getPsi() : null;
    } else if (element instanceof PhpPromotedFieldParameterImpl) {
      PhpPromotedFieldParameterImpl promotedFieldParameter = (PhpPromotedFieldParameterImpl)element;
      return ContainerUtil.find(getChildrenOfType(promotedFieldParameter, tsVISIBILITY_MODIFIERS), f -> isSetOperationModifier(f));
    } else if (element instanceof FieldImpl) {
      final PhpClassFieldsList fieldsList = ((FieldImpl)element).getParentList();
      if (fieldsList == null) {
        return null;
      }

      // A null modifier list ends the recursion through the null check at the top.
      return getSetOperationModifierPsiElement(fieldsList.getModifierList());
    }

    return null;
  }
}
