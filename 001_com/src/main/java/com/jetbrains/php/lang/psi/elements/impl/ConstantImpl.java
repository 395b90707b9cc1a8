/*
 * PSI element for a PHP constant declaration, built either from a syntax tree node or from an
 * index stub. Namespace and value presentation come from the stub when one is loaded, and
 * otherwise from the tree. The value presentation joins the value's lines and shortens them, and
 * turns arrays into a fixed placeholder. Renaming swaps in a name node taken from a freshly parsed
 * constant reference. The doc comment is looked up from the enclosing constants statement or group
 * statement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.stubs.PhpConstantStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConstantImpl extends PhpNamedElementImpl<PhpConstantStub> implements Constant {
  /**
   * Matches the constants-statement node that wraps a declaration, so doc-comment lookup can climb
   * from the constant to it.
   */
  public static final Condition<PsiElement> CONST_STATEMENT_CONDITION = psiElement -> PhpPsiUtil.isOfType(psiElement, PhpElementTypes.CONSTANTS);
  /**
   * Constant default value info
   */
  private static final int DEFAULT_VALUE_PRESENTATION_MAX_LENGTH = 20;

  public ConstantImpl(final ASTNode node) {
    super(node);
  }

  public ConstantImpl(PhpConstantStub stub) {
    super(stub, PhpStubElementTypes.CONST);
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getConstantPresentation(this);
  }

  @Override
  @NotNull
  @NlsSafe
  public String getNamespaceName() {
    // A loaded stub avoids parsing the file. Without one, the namespace is computed from the tree
    // by the parent class.
    PhpConstantStub stub = getGreenStub();
    return stub != null ? stub.getNamespaceName() : super.getNamespaceName();
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();

    // Skipped when the name is unchanged or there is no name node, so renaming to the same name
    // leaves the tree untouched.
    if (nameNode != null && !getName().equals(name)) {
      // Only the new reference's name node is used: it is grafted in place of the old one, and the
      // rest of the temporary reference is discarded.
      ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
      ASTNode node = constantReference.getNameNode();
      assert node != null;
      nameNode.getTreeParent().replaceChild(nameNode, node);
    }

    return this;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpConstant(this);
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.CONSTANT;
  }

  @Override
  @Nullable
  public PhpPsiElement getValue() {
    return getFirstPsiChild();
  }

  @Override
  @Nullable
  public String getValuePresentation() {
    // The stub's stored string is returned as is, so stub-backed and tree-backed results must be
    // built by the same helper below.
    PhpConstantStub stub = getGreenStub();
    if (stub != null) {
      return stub.getValuePresentation();
    }

    return getValuePresentationInternal(getValue());
  }

  @Nullable
  static String getValuePresentationInternal(@Nullable PsiElement value) {
    if (value == null) {
      return null;
    }
    else if (value instanceof ArrayCreationExpression) {
      // Array literals are never spelled out; any array value shows as a fixed placeholder
      // whatever its size.
      return "[...]";
    }
    else {
      return getValuePresentation(value.getText());
    }
  }

  @NotNull
  public static String getValuePresentation(final String elementText) {
    // Multi-line values are flattened, for example "'a'" and ". 'b'" on two lines become "'a' .
    // 'b'". The result is then cut to 20 characters, with the cut marked.
    final String text = StreamEx.of(StringUtil.splitByLines(elementText)).joining(" ");

    //noinspection ConstantConditions
    return StringUtil.first(text, DEFAULT_VALUE_PRESENTATION_MAX_LENGTH, true);
  }

  public boolean isCaseSensitive() {
    return true;
  }

  @Override
  public boolean isWriteAccess() {
    return true;
  }

  @Override
  @Nullable
  public PhpDocComment getDocComment() {
    // The doc comment sits before the whole const statement rather than the single constant, so
    // the search anchors on the nearest constants statement or group statement parent.
    return PhpPsiUtil.getDocCommentFor(this, element -> PhpPsiUtil.getParentByCondition(element, CONST_STATEMENT_CONDITION,
                                                                                        GroupStatement.INSTANCEOF));
  }
}
