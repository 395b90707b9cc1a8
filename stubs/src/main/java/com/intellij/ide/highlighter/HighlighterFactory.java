// Stand-in for the platform's HighlighterFactory: the editor highlighter of a file, as EditorHighlighterFactory makes it.
package com.intellij.ide.highlighter;

import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class HighlighterFactory {
  private HighlighterFactory() {
  }

  public static EditorHighlighter createHighlighter(Project project, VirtualFile file) {
    return EditorHighlighterFactory.getInstance().createEditorHighlighter(project, file);
  }
}
