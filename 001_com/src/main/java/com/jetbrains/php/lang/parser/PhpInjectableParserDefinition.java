/*
 * Specializes the PHP parser definition for PHP code injected into other files. It swaps in a
 * lexer for which the opening tag is optional. It creates files with the injectable language
 * instance and roots them in a separate file node type, while inheriting element creation
 * unchanged.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpWithOptionalOpenTagLexer;
import com.jetbrains.php.lang.psi.PhpFileImpl;

import org.jetbrains.annotations.NotNull;

public final class PhpInjectableParserDefinition extends PhpParserDefinition {

  @Override
  public @NotNull Lexer createLexer(final Project project) {
    // The lexer does not require an opening PHP tag, so an injected fragment can begin directly
    // with code.
    return new PhpWithOptionalOpenTagLexer();
  }

  @Override
  public @NotNull PsiFile createFile(final @NotNull FileViewProvider viewProvider) {
    return new PhpFileImpl(viewProvider, PhpLanguage.INJECTABLE_INSTANCE);
  }

  /**
   * This overrides the parent's PhpFileElementType.FILE, giving injected files a root node type
   * distinct from ordinary PHP files.
   */
  public @NotNull IFileElementType getFileNodeType() {
    return INJECTED_PHP_FILE;
  }
}
