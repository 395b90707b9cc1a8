package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.parsing.Statement;
import com.jetbrains.php.lang.parser.parsing.TypeDeclaration;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

/**
 * The parser of PHP files: the statements of a file (inline HTML and the tags included) are one group under
 * the root node; a code fragment's statements stand under the root itself, an expression fragment's
 * expression first, a type fragment's type declaration first.
 */
public class PhpParser implements PsiParser {
  @Override
  public ASTNode parse(IElementType root, PsiBuilder builder) {
    PsiBuilder.Marker rootMarker = builder.mark();
    PhpPsiBuilder phpBuilder = new PhpPsiBuilder(builder);
    // A code fragment gets no group node. An expression or type fragment parses its one construct
    // first, and any text left after it is parsed as statements, so nothing is left unparsed.
    if (root instanceof PhpElementTypes.PhpCodeFragmentFileElementType) {
      if (root == PhpElementTypes.EXPRESSION_CODE_FRAGMENT) Expression.parse(phpBuilder);
      if (root == PhpElementTypes.TYPE_CODE_FRAGMENT) TypeDeclaration.parse(phpBuilder, PhpElementTypes.RETURN_TYPE);
      Statement.parseStatements(phpBuilder);
    }
    else {
      // A file's statements, inline HTML and tags included, form one NON_LAZY_GROUP_STATEMENT
      // under the root.
      PsiBuilder.Marker group = builder.mark();
      Statement.parseStatements(phpBuilder);
      group.done(PhpElementTypes.NON_LAZY_GROUP_STATEMENT);
    }
    // The root marker is opened first and closed last, so it spans every node and token before the
    // tree is built.
    rootMarker.done(root);
    return builder.getTreeBuilt();
  }
}
