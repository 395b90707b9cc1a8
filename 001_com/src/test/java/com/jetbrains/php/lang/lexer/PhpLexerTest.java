/*
 * Checks the PHP lexers by turning each token stream into one space-separated string of
 * "TYPE:text" pairs and comparing it with an expected string. The lex helper drives any Lexer from
 * start until getTokenType returns null, so one expectation covers a whole input. The cases cover
 * the main lexer on mixed HTML and PHP, strings, heredoc and nowdoc, text after __halt_compiler,
 * the code-fragment lexer, a forced lexer state, restarting the optional-open-tag lexer, and
 * escape splitting in string literals.
 */
package com.jetbrains.php.lang.lexer;

import com.intellij.lexer.Lexer;
import com.intellij.psi.TokenType;
import org.junit.jupiter.api.Test;

import java.util.StringJoiner;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpLexerTest {
  /**
   * Whitespace tokens are left out and newlines in token text become the two characters \n, so
   * each expected string stays on one line and ignores spacing.
   */
  private static String lex(Lexer lexer, String text) {
    StringJoiner tokens = new StringJoiner(" ");
    lexer.start(text);
    while (lexer.getTokenType() != null) {
      if (lexer.getTokenType() != TokenType.WHITE_SPACE) tokens.add(lexer.getTokenType() + ":" + lexer.getTokenText().replace("\n", "\\n"));
      lexer.advance();
    }
    return tokens.toString();
  }

  @Test
  void htmlTagsVariablesAndComments() {
    // The expected string shows the nullsafe ?-> as two tokens, "?" then ARROW, and class and list
    // after an arrow as IDENTIFIER rather than keywords; "?>\n" is a single closing-tag token, so
    // the HTML token begins at "</p>".
    assertEquals("HTML:<p> PHP_OPENING_TAG:<?php LINE_COMMENT:# c VARIABLE:$a =:= (int):(int) VARIABLE:$b ARROW:-> IDENTIFIER:class " +
                 "?:? ARROW:-> IDENTIFIER:list ;:; DOC_COMMENT:/** d */ C_STYLE_COMMENT:/* c */ IDENTIFIER:Foo SCOPE_RESOLUTION::: class:class " +
                 ".:. FLOAT_LITERAL:1.5e3 ;:; PHP_CLOSING_TAG:?>\\n HTML:</p>",
                 lex(new PhpLexer(false), "<p><?php # c\n$a = (int)$b->class?->list; /** d */ /* c */ Foo::class . 1.5e3; ?>\n</p>"));
  }

  @Test
  void stringsWithInterpolationHeredocAndNowdoc() {
    // Inside the double-quoted string, the escaped quote stays STRING_LITERAL text. The
    // single-quoted '$no' is not interpolated, and the nowdoc <<<'N' keeps $raw as plain contents.
    // The spaces before the indented EOT are whitespace and so do not appear.
    assertEquals("PHP_OPENING_TAG:<?php chLDOUBLE_QUOTE:\" STRING_LITERAL:a VARIABLE:$b chLBRACKET:[ IDENTIFIER:k chRBRACKET:] " +
                 "chLBRACE:{ VARIABLE:$c ARROW:-> IDENTIFIER:d chRBRACE:} DOLLAR_LBRACE:${ VARIABLE_NAME:e chRBRACE:} STRING_LITERAL:\\\" " +
                 "chRDOUBLE_QUOTE:\" chLSINGLE_QUOTE:' STRING_LITERAL_SINGLE_QUOTE:$no chRSINGLE_QUOTE:' " +
                 "HEREDOC_START:<<<EOT\\n HEREDOC_CONTENTS:x  VARIABLE:$v HEREDOC_CONTENTS:\\n HEREDOC_END:EOT ;:; " +
                 "HEREDOC_START:<<<'N'\\n HEREDOC_CONTENTS:$raw\\n HEREDOC_END:N ;:;",
                 lex(new PhpLexer(false), "<?php \"a$b[k]{$c->d}${e}\\\"\" '$no' <<<EOT\nx $v\n  EOT;\n<<<'N'\n$raw\nN;"));
  }

  @Test
  void dataAfterHaltCompilerIsNotPhp() {
    // Everything after "__halt_compiler();" is one HTML token, even though it contains another
    // <?php tag.
    assertEquals("PHP_OPENING_TAG:<?php IDENTIFIER:__halt_compiler chLPAREN:( chRPAREN:) ;:; HTML:<?php $x",
                 lex(new PhpLexer(false), "<?php __halt_compiler();<?php $x"));
  }

  @Test
  void codeFragmentStartsInPhpAndStateCanBeForced() {
    // The fragment lexer starts inside PHP code, so "$x" lexes as a variable with no opening tag.
    assertEquals("VARIABLE:$x ++:++", lex(new PhpCodeFragmentLexer(null), "$x++"));
    PhpLexer lexer = new PhpLexer(false);
    lexer.start("$foob");
    ((_PhpLexer)((com.intellij.lexer.FlexAdapter)lexer.getOriginal()).getFlex()).sManager.toState(_PhpLexer.ST_DOUBLE_QUOTES);
    assertEquals(PhpTokenTypes.VARIABLE, lexer.getTokenType());
    assertEquals("$foob", lexer.getTokenText());
  }

  @Test
  void optionalOpenTagLexerRestartedInTheHtmlOfTextBeginningWithTheTag() {
    String text = "<?php $a; ?>\n<p>x</p>";
    Lexer lexer = new PhpWithOptionalOpenTagLexer();
    lexer.start(text);
    while (lexer.getTokenType() != PhpTokenTypes.HTML) lexer.advance();
    lexer.start(text, lexer.getTokenStart(), text.length(), lexer.getState());
    // After the restart, the first token must again be HTML covering "<p>x</p>"; the newline
    // before it belongs to the closing tag token.
    assertEquals("HTML:<p>x</p>", lexer.getTokenType() + ":" + text.substring(lexer.getTokenStart(), lexer.getTokenEnd()));
  }

  @Test
  void optionalOpenTagLexerGivesTheTokenTextOfTextBeginningWithTheTag() {
    assertEquals("PHP_OPENING_TAG:<?php VARIABLE:$a ;:;", lex(new PhpWithOptionalOpenTagLexer(), "<?php $a;"));
  }

  @Test
  void stringLiteralLexerSplitsEscapesByQuoteKind() {
    assertEquals("STRING_LITERAL:a VALID_STRING_ESCAPE_TOKEN:\\n STRING_LITERAL:\\q VALID_STRING_ESCAPE_TOKEN:\\x4 " +
                 "INVALID_UNICODE_ESCAPE_TOKEN:\\u{zz}",
                 lex(new PhpStringLiteralLexer(PhpTokenTypes.STRING_LITERAL, PhpStringLiteralLexer.DOUBLE_QUOTED), "a\\n\\q\\x4\\u{zz}"));
    // In single quotes only \' is an escape, so "a\n" stays one literal token.
    String single = lex(new PhpStringLiteralLexer(PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, PhpStringLiteralLexer.SINGLE_QUOTED), "a\\n\\'");
    assertEquals("STRING_LITERAL_SINGLE_QUOTE:a\\n VALID_STRING_ESCAPE_TOKEN:\\'", single);
  }
}
