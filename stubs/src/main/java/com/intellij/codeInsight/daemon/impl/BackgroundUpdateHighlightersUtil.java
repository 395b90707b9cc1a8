// Stand-in for the platform's BackgroundUpdateHighlightersUtil: puts a pass's highlights on the file's document from a
// background pass, as UpdateHighlightersUtil does.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.Collection;

public final class BackgroundUpdateHighlightersUtil {
  private BackgroundUpdateHighlightersUtil() {
  }

  public static void setHighlightersToEditor(Project project, PsiFile file, Document document, int startOffset, int endOffset,
                                             Collection<? extends HighlightInfo> highlights, int group) {
    UpdateHighlightersUtil.setHighlightersToEditor(project, document, startOffset, endOffset, highlights,
                                                   EditorColorsManager.getInstance().getGlobalScheme(), group);
  }
}
