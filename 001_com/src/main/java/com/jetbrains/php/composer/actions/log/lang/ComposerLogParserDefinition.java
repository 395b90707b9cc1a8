/*
 * Plugs the Composer log language into the platform's parsing pipeline. The lexer splits text into
 * tokens, the generated parser builds a tree rooted at COMPOSER_LOG_FILE, the element factory
 * turns each node into a PSI element, and createFile wraps the result in ComposerLogPsiFile. The
 * token sets come from ComposerLogTokenTypes, whose comment and string-literal sets are empty.
 */
package com.jetbrains.php.composer.actions.log.lang;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.composer.actions.log.lang.lexer.ComposerLogLexer;
import com.jetbrains.php.composer.actions.log.lang.lexer.ComposerLogTokenTypes;
import com.jetbrains.php.composer.actions.log.lang.parser.ComposerLogElementTypes;
import com.jetbrains.php.composer.actions.log.lang.parser.ComposerLogGeneratedParser;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogPsiFile;

import org.jetbrains.annotations.NotNull;

public final class ComposerLogParserDefinition implements ParserDefinition {
  /**
   * getFileNodeType returns this single instance, so every parsed log file's root node carries
   * this type and the Composer log language.
   */
  public static final IFileElementType COMPOSER_LOG_FILE = new IFileElementType("COMPOSER_LOG_FILE", ComposerLogLanguage.INSTANCE);

  @Override
  public @NotNull Lexer createLexer(Project project) {
    return new ComposerLogLexer();
  }

  @Override
  public @NotNull PsiParser createParser(Project project) {
    return new ComposerLogGeneratedParser();
  }

  @Override
  public @NotNull IFileElementType getFileNodeType() {
    return COMPOSER_LOG_FILE;
  }

  @Override
  public @NotNull TokenSet getWhitespaceTokens() {
    // The parser builder skips tokens in this set, so the grammar never sees white space.
    return ComposerLogTokenTypes.WHITESPACES;
  }

  @Override
  public @NotNull TokenSet getCommentTokens() {
    // An empty set means no token is treated as a comment.
    return ComposerLogTokenTypes.COMMENTS;
  }

  @Override
  public @NotNull TokenSet getStringLiteralElements() {
    return ComposerLogTokenTypes.STRING_LITERALS;
  }

  @Override
  public @NotNull PsiElement createElement(ASTNode node) {
    // Node-to-PSI mapping is delegated to the generated element types factory, which must know
    // every composite type the parser can emit.
    return ComposerLogElementTypes.Factory.createElement(node);
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new ComposerLogPsiFile(viewProvider);
  }

  @Override
  public @NotNull SpaceRequirements spaceExistenceTypeBetweenTokens(ASTNode left, ASTNode right) {
    // MAY puts no constraint on whether adjacent tokens need a space between them.
    return SpaceRequirements.MAY;
  }
}
