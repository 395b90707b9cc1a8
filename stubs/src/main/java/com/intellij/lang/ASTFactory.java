// Stand-in for the platform's ASTFactory: makes the tree's leaves (a language may register its own factory).
package com.intellij.lang;

import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.PsiCommentImpl;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.tree.IElementType;

public class ASTFactory {
  private static final ASTFactory DEFAULT = new ASTFactory();

  /** A leaf for a token; null lets the default factory make it. */
  public LeafElement createLeaf(IElementType type, CharSequence text) {
    if (type == TokenType.WHITE_SPACE) return new PsiWhiteSpaceImpl(text);
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(type.getLanguage());
    if (definition != null && definition.getWhitespaceTokens().contains(type)) return new LeafPsiElement(type, text);
    if (definition != null && definition.getCommentTokens().contains(type)) return new PsiCommentImpl(type, text);
    return new LeafPsiElement(type, text);
  }

  /** The leaf the language's registered factory makes, or else the default one. */
  public static LeafElement leaf(IElementType type, CharSequence text) {
    ASTFactory factory = LanguageASTFactory.INSTANCE.forLanguage(type.getLanguage());
    LeafElement leaf = factory == null ? null : factory.createLeaf(type, text);
    return leaf != null ? leaf : DEFAULT.createLeaf(type, text);
  }

}
