package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.ILazyParseableElementTypeBase;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocLexer;

/**
 * The type of a doc comment: the PHP lexer makes it one token, which the PhpDoc parser parses into its tags.
 */
public class PhpDocCommentElementType extends IElementType implements ILazyParseableElementTypeBase {
  public PhpDocCommentElementType() {
    super("DOC_COMMENT", PhpLanguage.INSTANCE);
  }

  @Override
  public ASTNode parseContents(ASTNode chameleon) {
    // Lexes only the comment's text, so offsets in this tree start at the comment's first
    // character.
    PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(null, new PhpDocLexer(), chameleon.getChars());
    // The chameleon node stands in for the built root, so only the root's children are returned.
    return new PhpDocParser().parse(this, builder).getFirstChildNode();
  }
}
