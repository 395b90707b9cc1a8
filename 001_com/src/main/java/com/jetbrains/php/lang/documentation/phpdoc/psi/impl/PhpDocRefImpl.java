/*
 * Represents a reference written in a doc comment, whose name is its `DOC_IDENTIFIER` child. Its
 * FQN is the namespace resolved from the written prefix plus that name. Its references come from
 * the registered reference providers. A static helper detects path-like text among its children.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocRefImpl extends PhpDocPsiElementImpl implements PhpDocRef {
  public PhpDocRefImpl(ASTNode astNode) {
    super(astNode);
  }

  public PsiReference @NotNull [] getReferences() {
    // No references are built here; every provider registered for this element contributes to the
    // array.
    return ReferenceProvidersRegistry.getReferencesFromProviders(this);
  }

  @Override
  public @Nullable String getFQN() {
    String namespace = getImmediateNamespaceName();
    // The namespace written before the name is resolved in the context of this element by
    // `findNamespaceName`, and the bare name is appended to that result.
    return PhpReferenceImpl.findNamespaceName(namespace, this) + getName();
  }

  @Override
  public @NotNull String getImmediateNamespaceName() {
    return PhpDocTypeImpl.getImmediateNamespaceName(this, true);
  }

  @Override
  public @Nullable String getName() {
    ASTNode nameNode = getNameNode();
    // Null when the element has no identifier child.
    return nameNode != null ? nameNode.getText() : null;
  }

  @Override
  public @Nullable ASTNode getNameNode() {
    return getNode().findChildByType(PhpDocTokenTypes.DOC_IDENTIFIER);
  }

  /**
   * Looks only at direct children: a `DOC_TEXT` child whose text contains `.` or `/`, for example
   * `lib/a.php`, makes the result true; otherwise it is false.
   */
  public static boolean hasDocPathSymbols(@NotNull PhpDocRef docRef) {
    for (PsiElement child = docRef.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (
        PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_TEXT) && (child.getText().contains(".") ||
                                                                                      child.getText().contains("/"))
      ) {
        return true;
      }
    }
    return false;
  }
}
