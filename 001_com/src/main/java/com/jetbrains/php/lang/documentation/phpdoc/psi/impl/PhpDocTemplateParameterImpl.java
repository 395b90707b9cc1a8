/*
 * Models a PHPDoc template parameter, as in `@template T`, as a named element. Its name is the
 * text of its `DOC_IDENTIFIER` child, and its FQN equals that name, with an empty namespace and an
 * empty type. The use scope is confined to the doc comment, extended to the owning class when the
 * comment belongs to one. Renaming parses a dummy `@template` comment and swaps its identifier
 * node into place.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocTemplateParameterImpl extends PhpDocPsiElementImpl implements PhpDocTemplateParameter {
  public PhpDocTemplateParameterImpl(ASTNode astNode) {
    super(astNode);
  }

  @Override
  public @Nullable Icon getIcon() {
    return PhpIcons.TEMPLATE_PARAMETER;
  }

  @Override
  public @NotNull PhpType getType() {
    return PhpType.EMPTY;
  }

  @Override
  public @Nullable ASTNode getNameNode() {
    PsiElement child = findChildByType(PhpDocTokenTypes.DOC_IDENTIFIER);

    return child != null ? child.getNode() : null;
  }

  @Override
  public @Nullable PhpDocComment getDocComment() {
    return PhpPsiUtil.getParentOfClass(this, PhpDocComment.class);
  }

  @Override
  public void processDocs(Processor<PhpDocComment> processor) {

  }

  @Override
  public @NotNull String getFQN() {
    // Template names are not namespace-qualified, so `@template T` has FQN `T`.
    return getName();
  }

  @Override
  @NlsSafe
  public @NotNull String getNamespaceName() {
    return "";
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
  public @NotNull SearchScope getUseScope() {
    PhpDocComment docComment = getDocComment();

    if (docComment == null) {
      // Outside any doc comment the inherited default scope applies.
      return super.getUseScope();
    }

    PsiElement owner = docComment.getOwner();

    if (owner instanceof PhpClass) {
      // A class-level template is visible in the class itself as well as in its doc comment, so
      // search and rename cover both.
      return new LocalSearchScope(new PsiElement[] { owner, docComment });
    }

    // Templates on any other owner are confined to the comment that declares them.
    return new LocalSearchScope(docComment);
  }

  @Override
  public @NotNull String getName() {
    ASTNode node = getNameNode();

    // An empty string stands in for a missing identifier, keeping the `@NotNull` contract.
    return node != null ? node.getText() : "";
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String newName) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();

    if (nameNode != null && !newName.equals(getName())) {
      // The factory locates the template parameter inside the parsed dummy comment, whose
      // identifier node is then reused.
      PhpDocTemplateParameter property = PhpPsiElementFactory.createPhpPsiFromText(getProject(), PhpDocTemplateParameter.class,
                                                                                   "/** @template " + newName + " */");
      ASTNode item = property.getNameNode();
      // If the dummy comment yields no identifier node, the rename is skipped and the old name
      // stays.
      if (item != null) {
        ASTNode treeParent = nameNode.getTreeParent();
        treeParent.replaceChild(nameNode, item);
      }
    }

    return this;
  }

  @Override
  public @Nullable PsiElement getNameIdentifier() {
    // Returns the same child that `getNameNode` wraps, but as a PSI element.
    return findChildByType(PhpDocTokenTypes.DOC_IDENTIFIER);
  }
}
