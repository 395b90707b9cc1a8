/*
 * Editor highlighter for PHP files that colors PHP tokens with PhpFileSyntaxHighlighter and hands
 * HTML tokens to the highlighter of the file's template data language. The template file type
 * comes from PhpFileViewProvider when both the project and the file are known; otherwise plain
 * text is used.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.ex.util.LayerDescriptor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpFileViewProvider;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHighlighter extends BasicPhpHighlighter {

  public PhpHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile, @NotNull EditorColorsScheme colors) {
    this(project, virtualFile, colors, null);
  }

  public PhpHighlighter(@Nullable Project project,
                        @Nullable VirtualFile virtualFile,
                        @NotNull EditorColorsScheme colors,
                        @Nullable Lexer baseLexer) {
    super(new PhpFileSyntaxHighlighter(baseLexer, project), colors);

    // The anonymous layer highlighter captures this highlighter and forwards both lexer creation
    // and token attributes to it, so HTML segments are lexed and colored by the template language.
    SyntaxHighlighter highlighter = getHighlighter(project, virtualFile);
    // HTML tokens are highlighted by the template data language highlighter
    registerLayer(PhpTokenTypes.HTML, new LayerDescriptor(new SyntaxHighlighter() {
      @Override
      public @NotNull Lexer getHighlightingLexer() {
        return highlighter.getHighlightingLexer();
      }

      @Override
      public TextAttributesKey @NotNull [] getTokenHighlights(final IElementType tokenType) {
        return highlighter.getTokenHighlights(tokenType);
      }
    }, ""));
  }

  @Override
  protected FileType getFileType(Project project, VirtualFile virtualFile) {
    final FileType fileType = project != null && virtualFile != null ?
                              PhpFileViewProvider.getTemplateDataLanguage(virtualFile, project).getAssociatedFileType() : null;
    // Plain text is the fallback when the project or file is null or when the template language
    // has no associated file type.
    return fileType != null ? fileType : FileTypes.PLAIN_TEXT;
  }
}
