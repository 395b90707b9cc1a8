/*
 * Chooses the base lexer and builds the PhpHighlighter for PHP editors. Debugger and
 * interactive-console files get a code-fragment lexer. Other files use a lexer found by
 * PhpBaseLexerProvider, and fall back to the inherited default only when none is found. Injected
 * files get a highlighter that normalizes line separators before lexing.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.lang.lexer.PhpBaseLexerProvider;
import com.jetbrains.php.lang.lexer.PhpCodeFragmentLexer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpEditorHighlighterProvider extends BasicPhpEditorHighlighterProvider {
  @Override
  protected Lexer getBaseLexer(@Nullable Project project, @Nullable VirtualFile virtualFile) {
    // The null check must come first because both debugger checks need a file; a null file goes
    // straight to the provider lookup.
    if (virtualFile != null && (PhpDebuggerEditorsProvider.isInteractiveConsole(virtualFile) || PhpDebuggerEditorsProvider.isDebugger(virtualFile))) {
      return new PhpCodeFragmentLexer(project);
    }

    Lexer baseLexer = PhpBaseLexerProvider.findBaseLexer(project, virtualFile);
    if (baseLexer != null) {
      return baseLexer;
    }

    return super.getBaseLexer(project, virtualFile);
  }

  @Override
  public EditorHighlighter getEditorHighlighter(@Nullable Project project, @NotNull FileType fileType, @Nullable VirtualFile virtualFile,
                                                @NotNull EditorColorsScheme colors) {
    // For injected files the text passes through StringUtil.convertLineSeparators, so \r\n and \r
    // become \n before the highlighter lexes it.
    if (isInjected(virtualFile)) {
      return new PhpHighlighter(project, virtualFile, colors, getBaseLexer(project, virtualFile)) {
        @Override
        public void setText(@NotNull CharSequence text) {
          super.setText(StringUtil.convertLineSeparators(text.toString()));
        }
      };

    }

    return new PhpHighlighter(project, virtualFile, colors, getBaseLexer(project, virtualFile));
  }
}
