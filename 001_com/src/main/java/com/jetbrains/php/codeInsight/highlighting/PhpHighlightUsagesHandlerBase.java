package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;

/**
 * The PHP usages highlighters: an occurrence of a named element is its name, the rest of its text is not marked.
 */
public abstract class PhpHighlightUsagesHandlerBase<T extends PsiElement> extends HighlightUsagesHandlerBase<T> {
  protected PhpHighlightUsagesHandlerBase(Editor editor, PsiFile file) {
    super(editor, file);
  }

  @Override
  protected void addOccurrence(PsiElement element) {
    // A named element is marked at its name identifier. An element without one, or whose
    // identifier is null, is marked whole.
    PsiElement name = element instanceof PsiNameIdentifierOwner owner ? owner.getNameIdentifier() : null;
    super.addOccurrence(name != null ? name : element);
  }
}
