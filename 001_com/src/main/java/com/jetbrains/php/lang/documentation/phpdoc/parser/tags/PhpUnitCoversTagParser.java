package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

/**
 * The value of a PHPUnit "@covers" tag: a class or function name, "Class::method", "::function" or
 * "Class::<public>".
 */
public class PhpUnitCoversTagParser extends PhpDocTagParser {
  /** Whether a token can be part of such a reference: a name, its namespace separators, "::", or the angle brackets of "<public>". */
  public static boolean isAllowedPhpUnitRefIdentifierToken(IElementType type, String text) {
    // The text is not looked at. The parser's REFERENCE_PARTS allows these same tokens plus
    // parentheses.
    return type == PhpDocTokenTypes.DOC_IDENTIFIER || type == PhpTokenTypes.NAMESPACE_RESOLUTION || type == PhpDocTokenTypes.DOC_STATIC
           || type == PhpDocTokenTypes.DOC_LAB || type == PhpDocTokenTypes.DOC_RAB;
  }
}
