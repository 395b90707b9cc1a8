package com.jetbrains.php.lang.highlighter;

import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.fileTypes.EditorHighlighterProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

/**
 * Makes the editor highlighters of PHP files; a subclass picks the highlighter and the base lexer it runs on.
 */
public abstract class BasicPhpEditorHighlighterProvider implements EditorHighlighterProvider {
  /** The lexer PHP tokens are found by; none means a PHP file's own lexer. */
  protected @Nullable Lexer getBaseLexer(@Nullable Project project, @Nullable VirtualFile virtualFile) {
    // Null here, so BasicPhpHighlightingLexer falls back to a PhpLexer. Subclasses may return a
    // lexer of their own.
    return null;
  }

  /** Whether the file holds text injected into another file. */
  protected static boolean isInjected(@Nullable VirtualFile virtualFile) {
    // The file of an injected fragment is a VirtualFileWindow over its host file's text.
    return virtualFile instanceof VirtualFileWindow;
  }
}
