// Stand-in for the platform's EditorHighlighterFactory: a file's editor highlighter, from the editor highlighter provider
// registered for its file type (`editorHighlighterProvider`), else its file type's syntax highlighter.
package com.intellij.openapi.editor.highlighter;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl.Declaration;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;
import com.intellij.openapi.fileTypes.EditorHighlighterProvider;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public class EditorHighlighterFactory {
  private static final String PROVIDERS = "com.intellij.editorHighlighterProvider";
  private static final EditorHighlighterFactory INSTANCE = new EditorHighlighterFactory();

  public static EditorHighlighterFactory getInstance() {
    return INSTANCE;
  }

  public EditorHighlighter createEditorHighlighter(Project project, VirtualFile file) {
    EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
    List<Object> providers = ExtensionsAreaImpl.getExtensions(PROVIDERS);
    List<Declaration> declarations = ExtensionsAreaImpl.getDeclarations(PROVIDERS);
    for (int i = 0; i < declarations.size(); i++) {
      if (file.getFileType().getName().equals(declarations.get(i).get("filetype"))) {
        return ((EditorHighlighterProvider)providers.get(i)).getEditorHighlighter(project, file.getFileType(), file, scheme);
      }
    }
    return new LexerEditorHighlighter(SyntaxHighlighterFactory.getSyntaxHighlighter(file.getFileType(), project, file), scheme);
  }

  /** A highlighter that colours a document with the syntax highlighter's lexer, in the scheme's colours. */
  public EditorHighlighter createEditorHighlighter(com.intellij.openapi.fileTypes.SyntaxHighlighter highlighter, EditorColorsScheme scheme) {
    return new LexerEditorHighlighter(highlighter, scheme);
  }
}
