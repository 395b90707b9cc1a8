// Stand-in for the platform's HighlightUsagesHandlerFactoryBase: a handler factory that is handed the leaf at the
// editor's caret (the one before it where the caret ends a token and the next is white space).
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;

public abstract class HighlightUsagesHandlerFactoryBase implements HighlightUsagesHandlerFactory {
  @Override
  public final HighlightUsagesHandlerBase<?> createHighlightUsagesHandler(Editor editor, PsiFile file) {
    int offset = editor.getCaretModel().getOffset();
    PsiElement target = file.findElementAt(offset);
    if ((target == null || target instanceof PsiWhiteSpace) && offset > 0) target = file.findElementAt(offset - 1);
    return target == null ? null : createHighlightUsagesHandler(editor, file, target);
  }

  public abstract HighlightUsagesHandlerBase<?> createHighlightUsagesHandler(Editor editor, PsiFile file, PsiElement target);
}
