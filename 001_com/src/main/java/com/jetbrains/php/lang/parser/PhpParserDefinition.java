/*
 * Defines how ordinary PHP files are parsed into trees, building on BasicPhpParserDefinition. It
 * fixes the root node type and delegates the PSI wrapper for each AST node to
 * PhpPsiElementCreator. It creates file PSI as PhpFileImpl, and the injectable subclass overrides
 * parts of this.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.BasicPhpParserDefinition;
import com.jetbrains.php.lang.psi.PhpFileImpl;
import com.jetbrains.php.lang.psi.stubs.PhpFileElementType;

import org.jetbrains.annotations.NotNull;

public class PhpParserDefinition extends BasicPhpParserDefinition {
  @Override
  public @NotNull IFileElementType getFileNodeType() {
    return PhpFileElementType.FILE;
  }

  @Override
  public @NotNull PsiElement createElement(final ASTNode astNode) {
    // Every AST node's PSI element comes from PhpPsiElementCreator, and this definition adds no
    // per-type logic.
    return PhpPsiElementCreator.create(astNode);
  }

  @Override
  public @NotNull PsiFile createFile(final @NotNull FileViewProvider viewProvider) {
    // This uses the PhpFileImpl constructor without a language argument, whereas the injectable
    // subclass passes PhpLanguage.INJECTABLE_INSTANCE.
    return new PhpFileImpl(viewProvider);
  }
}
