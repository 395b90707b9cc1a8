/*
 * Returns, on each call, a new PhpFileSyntaxHighlighter built on a fresh
 * PhpWithOptionalOpenTagLexer and the requested project; the virtual file argument is not used.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.lang.lexer.PhpWithOptionalOpenTagLexer;

import org.jetbrains.annotations.NotNull;

public final class PhpInjectableSyntaxHighlighterFactory extends SyntaxHighlighterFactory {

  @Override
  public @NotNull SyntaxHighlighter getSyntaxHighlighter(final Project project, final VirtualFile virtualFile) {
    return new PhpFileSyntaxHighlighter(new PhpWithOptionalOpenTagLexer(), project);
  }
}
