package com.jetbrains.smarty.lang;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.smarty.SmartyFileReferenceSet;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import org.jetbrains.annotations.NotNull;

/**
 * An {include file="..."} tag: its file attribute names the template it includes, relative to this template's
 * folder unless absolute; the path's parts are references to the folders and the file.
 */
public class SmartyIncludeTag extends SmartyTag {
  public SmartyIncludeTag(@NotNull ASTNode node) {
    super(node);
  }

  /** The string literal that holds the included file's path, null when the tag names none. */
  private PsiElement getFileNameLiteral() {
    PsiElement value = getAttributeValue("file");
    if (value == null) return null;
    // Only a string literal names a file; a value without one, such as a variable, names none.
    for (PsiElement child = value.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (PhpPsiUtil.isOfType(child, SmartyTokenTypes.STRING_LITERAL)) return child;
    }
    return null;
  }

  /** The included file's path as written, "" when the tag names none. */
  @NotNull
  public String getFileName() {
    PsiElement literal = getFileNameLiteral();
    // An empty string rather than null, so callers need no null check.
    return literal == null ? "" : literal.getText();
  }

  /** Where the included file's path starts (the tag's start when it names none). */
  @Override
  public int getTextOffset() {
    PsiElement literal = getFileNameLiteral();
    // Puts navigation on the path rather than on the start of the tag.
    return literal == null ? getTextRange().getStartOffset() : literal.getTextRange().getStartOffset();
  }

  @Override
  public PsiReference @NotNull [] getReferences() {
    // No references without a literal, so a file name computed at run time is not resolved.
    return getFileNameLiteral() == null ? PsiReference.EMPTY_ARRAY : new SmartyFileReferenceSet(this, null).getAllReferences();
  }
}
