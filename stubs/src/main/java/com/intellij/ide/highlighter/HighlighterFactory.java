// Stand-in for the platform's HighlighterFactory: the editor highlighter of a file, from the syntax highlighter of
// its file type.
package com.intellij.ide.highlighter;

import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class HighlighterFactory {
  private HighlighterFactory() {
  }

  public static EditorHighlighter createHighlighter(Project project, VirtualFile file) {
    return new LexerEditorHighlighter(SyntaxHighlighterFactory.getSyntaxHighlighter(file.getFileType(), project, file),
                                      EditorColorsManager.getInstance().getGlobalScheme());
  }
}
