/*
 * Tests two static checks of the PHPDoc tag parsers: which strings are accepted as bounds of an
 * int range, and which lexer tokens may make up the reference of a PHPUnit covers tag.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.psi.TokenType;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocLexer;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpDocTagParserTest {
  @Test
  void intRangeBoundsAreMinMaxOrLongLiterals() {
    assertTrue(PhpDocTagParser.isIntRangeBound("-5") && PhpDocTagParser.isIntRangeBound("min") && PhpDocTagParser.isIntRangeBound("42"));
    // A fraction and a hex literal are refused, and so is a twenty-digit number, which lies beyond
    // the range of a long.
    assertFalse(PhpDocTagParser.isIntRangeBound("1.5") || PhpDocTagParser.isIntRangeBound("0x1F")
                || PhpDocTagParser.isIntRangeBound("99999999999999999999"));
  }

  @Test
  void everyTokenOfACoversReferenceIsAllowed() {
    PhpDocLexer lexer = new PhpDocLexer();
    lexer.start("/** @covers \\Foo\\Bar::<public> */");
    // Two steps pass the comment start and the space after it; the assertion below makes sure the
    // lexer then stands on "@covers".
    lexer.advance();
    lexer.advance();
    assertTrue(lexer.getTokenType() == PhpDocTokenTypes.DOC_TAG_NAME);
    for (lexer.advance(); lexer.getTokenType() != PhpDocTokenTypes.DOC_COMMENT_END; lexer.advance()) {
      if (lexer.getTokenType() == TokenType.WHITE_SPACE) continue;
      // The token text is the failure message, so a refused token names itself.
      assertTrue(PhpUnitCoversTagParser.isAllowedPhpUnitRefIdentifierToken(lexer.getTokenType(), lexer.getTokenText()), lexer.getTokenText());
    }
    assertFalse(PhpUnitCoversTagParser.isAllowedPhpUnitRefIdentifierToken(PhpDocTokenTypes.DOC_VARIABLE, "$x"));
  }
}
