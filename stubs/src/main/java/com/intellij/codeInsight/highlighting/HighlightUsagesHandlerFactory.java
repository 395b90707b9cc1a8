// Stand-in for the platform's HighlightUsagesHandlerFactory: makes the "highlight usages" handler for the caret's place
// in a file, or none (the "com.intellij.highlightUsagesHandlerFactory" extensions).
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

public interface HighlightUsagesHandlerFactory {
  HighlightUsagesHandlerBase<?> createHighlightUsagesHandler(Editor editor, PsiFile file);
}
