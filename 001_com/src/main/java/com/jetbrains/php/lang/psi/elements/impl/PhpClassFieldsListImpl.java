/*
 * Provides the stub-aware PSI element for a class property declaration list, exposing its
 * attributes, its declared fields and its leading modifier list. Finding the modifier list relies
 * on a static scan of child AST nodes. The scan skips attribute lists, whitespace and comments and
 * returns the first remaining node, and subclasses such as the constants list reuse this scan.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.stubs.PhpClassFieldsListStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassFieldsListImpl extends PhpPsiElementImpl<PhpClassFieldsListStub> implements PhpClassFieldsList {
  public PhpClassFieldsListImpl(PhpClassFieldsListStub stub) {
    this(stub, PhpElementTypes.CLASS_FIELDS);
  }

  /**
   * Lets subclasses build from a stub while naming their own element type instead of
   * `CLASS_FIELDS`.
   */
  protected PhpClassFieldsListImpl(PhpClassFieldsListStub stub, @NotNull IElementType nodeType) {
    super(stub, nodeType);
  }

  public PhpClassFieldsListImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
    Collection<@NotNull PhpAttribute> attributes = PhpNamedElementImpl.getAttributesStubAware(this);
    return attributes;
  }

  @Override
  public @NotNull Collection<Field> getFields() {
    // Only `CLASS_FIELD` children count. No fields gives a shared empty list, otherwise a
    // fixed-size array-backed list.
    Field[] children = getStubOrPsiChildren(TokenSet.create(PhpStubElementTypes.CLASS_FIELD), Field.ARRAY_FACTORY);

    return children.length > 0 ? Arrays.asList(children) : Collections.emptyList();
  }

  @Override
  public @Nullable PhpModifierList getModifierList() {
    // The first real child after any attributes is expected to be the modifier list; if it is some
    // other element, `tryCast` returns null.
    return ObjectUtils.tryCast(getFirstChildNodeSkippingAttributes(this).getPsi(), PhpModifierList.class);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpClassFieldsList(this);
  }

  @Override
  public String toString() {
    return "PhpPsiElementImpl";
  }

  /**
   * Node types the child scan passes over in addition to the caller's condition: platform
   * whitespace, PHP whitespace tokens and PHP comments.
   */
  private static final TokenSet WHITESPACE_OR_COMMENTS =
    TokenSet.orSet(TokenSet.WHITE_SPACE, PhpElementTypes.WHITESPACE_TOKENS, PhpElementTypes.tsCOMMENTS);

  public static @NotNull ASTNode getFirstChildNodeSkippingAttributes(@NotNull PsiElement element) {
    return getFirstNonWhitespaceChildSkippingCondition(element, node -> node.getElementType() == PhpElementTypes.ATTRIBUTES_LIST);
  }

  public static @NotNull ASTNode getFirstNonWhitespaceChildSkippingCondition(@NotNull PsiElement element,
                                                                             Predicate<ASTNode> condition) {
    // The scan walks siblings from the first child until a node matches neither the condition nor
    // the whitespace-or-comment set. For children [attributes, space, modifiers], the
    // attributes-skipping caller returns the modifiers node.
    ASTNode theNode = element.getNode().getFirstChildNode();

    while (theNode != null) {
      if (condition.test(theNode) || WHITESPACE_OR_COMMENTS.contains(theNode.getElementType())) {
        theNode = theNode.getTreeNext();
      }
      else {
        break;
      }
    }
    // Precondition: the element must have at least one child that is neither skipped by the
    // condition nor whitespace or a comment.
    assert theNode != null;
    return theNode;
  }
}
