// Stand-in for the platform's RegExpParserDefinition: the regular-expression language's lexer, parser and file; a
// dialect's definition names its own.
package org.intellij.lang.regexp;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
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

import java.util.EnumSet;

public class RegExpParserDefinition implements ParserDefinition {
  private static final IFileElementType REGEXP_FILE = new IFileElementType("REGEXP_FILE", RegExpLanguage.INSTANCE);

  @Override
  public Lexer createLexer(Project project) {
    return new RegExpLexer(EnumSet.noneOf(RegExpCapability.class));
  }

  @Override
  public PsiParser createParser(Project project) {
    return new RegExpParser(EnumSet.noneOf(RegExpCapability.class));
  }

  @Override
  public IFileElementType getFileNodeType() {
    return REGEXP_FILE;
  }

  @Override
  public TokenSet getCommentTokens() {
    return TokenSet.create(RegExpTT.COMMENT);
  }

  @Override
  public TokenSet getStringLiteralElements() {
    return TokenSet.EMPTY;
  }

  @Override
  public PsiElement createElement(ASTNode node) {
    // Every node becomes a generic wrapper that implements none of the psi interfaces such as
    // RegExpGroup; the platform's definition makes a typed element for each node type.
    return new ASTWrapperPsiElement(node);
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    return new RegExpFile(viewProvider, RegExpLanguage.INSTANCE);
  }
}
