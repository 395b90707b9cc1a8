package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.parsing.Statement;

/**
 * The parser of PHP files: the statements of the file (inline HTML included) under the root node.
 */
public class PhpParser implements PsiParser {
  @Override
  public ASTNode parse(IElementType root, PsiBuilder builder) {
    PsiBuilder.Marker rootMarker = builder.mark();
    Statement.parseStatements(new PhpPsiBuilder(builder));
    rootMarker.done(root);
    return builder.getTreeBuilt();
  }
}
