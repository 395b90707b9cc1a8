/*
 * Extend-selection handler for PHP elements that carry a doc comment. It supplies the base
 * selectioner with type tests for doc comments and plain comments, a way to find the element a doc
 * comment documents, and backward sibling navigation, which the base combines to grow the
 * selection across comment and owner.
 */
package com.jetbrains.php.lang.editor;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.editor.selection.BasicPhpElementWithDocSelectioner;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpElementWithDocSelectioner extends BasicPhpElementWithDocSelectioner {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    return e instanceof PhpPsiElement;
  }

  @Override
  protected boolean isDocComment(PsiElement element) {
    return element instanceof PhpDocComment;
  }

  @Override
  protected boolean isPsiComment(PsiElement element) {
    return element instanceof PsiComment;
  }

  @Override
  protected PsiElement getDocCommentOwner(PsiElement comment) {
    // The cast requires the comment to be a PhpPsiElement; the owner is the sibling from
    // getNextPsiSibling, kept only if it is a named element and otherwise returned as null.
    PhpPsiElement next = ((PhpPsiElement)comment).getNextPsiSibling();
    return ObjectUtils.tryCast(next, PsiNamedElement.class);
  }

  @Override
  @Nullable
  protected PsiElement getPrevSibling(PsiElement element) {
    // This is the raw previous sibling, so whitespace can be returned, and null comes back for a
    // first child.
    return element.getPrevSibling();
  }
}
