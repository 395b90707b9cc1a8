package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.util.LayeredLexerEditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The editor highlighter of PHP files: PHP tokens coloured by the given syntax highlighter, with layers (registered by
 * subclasses) for the text of the file's template language, whose highlighter {@link #getHighlighter} finds.
 */
public abstract class BasicPhpHighlighter extends LayeredLexerEditorHighlighter {
  /**
   * The highlighter colours the PHP tokens; subclasses register the layers for the template text.
   */
  protected BasicPhpHighlighter(@NotNull SyntaxHighlighter highlighter, @NotNull EditorColorsScheme colors) {
    super(highlighter, colors);
  }

  /** The syntax highlighter of the file type {@link #getFileType} names for the file. */
  protected @NotNull SyntaxHighlighter getHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile) {
    // Project and file may be null and are passed on unchanged.
    return SyntaxHighlighterFactory.getSyntaxHighlighter(getFileType(project, virtualFile), project, virtualFile);
  }

  /** The file type of the template text around the PHP code. */
  protected abstract FileType getFileType(@Nullable Project project, @Nullable VirtualFile virtualFile);
}
