/*
 * Builds the word index for PHP text by running PhpLexer over it and reporting each word to the
 * processor, tagged with a kind chosen by token class. Identifiers, variables and keywords are
 * reported whole as code words. Comment, string, HTML and other non-whitespace tokens are split
 * into alphanumeric runs by stripWords. One WordOccurrence object is re-initialised for each
 * report once it exists, and a false return from the processor ends the scan. Any exception raised
 * while lexing is rethrown as an Error whose message holds the last token's offsets and the whole
 * text, with a marker at that token's end.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.lang.cacheBuilder.VersionedWordsScanner;
import com.intellij.lang.cacheBuilder.WordOccurrence;
import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.Processor;
import com.jetbrains.php.lang.lexer.PhpLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;

import org.jetbrains.annotations.NotNull;

public class PhpWordsScanner extends VersionedWordsScanner {
  /**
   * Token types reported as a single word each rather than split into runs.
   */
  private static final TokenSet tsCODE = TokenSet.orSet(TokenSet.create(
      PhpTokenTypes.IDENTIFIER, PhpTokenTypes.VARIABLE
    ), PhpTokenTypes.tsKEYWORDS);

  @Override
  public void processWords(@NotNull CharSequence fileText, @NotNull Processor<? super WordOccurrence> processor) {
    Lexer lexer = new PhpLexer(false);
    // Kept outside the try so the catch block can report the last token reached. The initial -1
    // and null values show up when lexing fails before the first token.
    int tokenStartOffset = -1, tokenEndOffset = -1;
    IElementType tokenType = null;
    String tokenTextStr = null;
    try {
      lexer.start(fileText);
      WordOccurrence occurrence = null;
      while (lexer.getTokenType() != null) {
        tokenType = lexer.getTokenType();
        tokenStartOffset = lexer.getTokenStart();
        tokenEndOffset = lexer.getTokenEnd();
        tokenTextStr = lexer.getTokenText();
        // Each token must be non-empty and end inside the text. Otherwise the RuntimeException
        // below is converted into the Error by the catch block.
        if (tokenEndOffset <= fileText.length() && tokenStartOffset < tokenEndOffset) {
          if (tsCODE.contains(tokenType)) {
            // Drops the leading '$' so that a variable indexes under its bare name. For example,
            // "$foo" at 10..14 is reported as "foo" at 11..14.
            if (tokenType == PhpTokenTypes.VARIABLE && fileText.length() > tokenStartOffset + 1 && fileText.charAt(tokenStartOffset) == '$') {
              tokenStartOffset++;
            }

            if (occurrence == null) {
              occurrence = new WordOccurrence(fileText, tokenStartOffset, tokenEndOffset, WordOccurrence.Kind.CODE);
            }
            else {
              occurrence.init(fileText, tokenStartOffset, tokenEndOffset, WordOccurrence.Kind.CODE);
            }

            // A false return stops the whole file scan, not just this token.
            if (!processor.process(occurrence)) {
              return;
            }
          }
          else if (PhpElementTypes.tsCOMMENTS.contains(tokenType)) {
            if (!stripWords(processor, fileText, tokenStartOffset, tokenEndOffset, WordOccurrence.Kind.COMMENTS, occurrence)) {
              return;
            }
          }
          else if (PhpTokenTypes.tsSTRINGS.contains(tokenType)) {
            if (!stripWords(processor, fileText, tokenStartOffset, tokenEndOffset, WordOccurrence.Kind.LITERALS, occurrence)) {
              return;
            }
          }
          else if (PhpTokenTypes.HTML == tokenType) {
            if (!stripWords(processor, fileText, tokenStartOffset, tokenEndOffset, WordOccurrence.Kind.FOREIGN_LANGUAGE, occurrence)) {
              return;
            }
          }
          else if (tokenType != PhpTokenTypes.WHITE_SPACE) {
            if (!stripWords(processor, fileText, tokenStartOffset, tokenEndOffset, WordOccurrence.Kind.CODE, occurrence)) {
              return;
            }
          }

          // The lexer advances only after the token has been fully reported.
          lexer.advance();
        }
        else {
          throw new RuntimeException("Wrong token range (" + tokenStartOffset + "," + tokenEndOffset + ") , token " +
              lexer.getTokenType() + ":'" + tokenTextStr);
        }
      }
    }
    catch (Exception e) {
      // Clamped so the marker sits at the failing token's end but never past the text.
      int textPosition = Math.min(tokenEndOffset, fileText.length());
      Error error = new Error(e.getMessage() + " ..occurred @(" + tokenStartOffset + "," + tokenEndOffset + ") " + tokenType + ":'" +
                              tokenTextStr + "' while scanning file " + fileText.length() + ":<<<" + fileText.subSequence(0, textPosition) +
                              "[[[PHP_LEXER_TO_POSITION_HERE]]]" + fileText.subSequence(textPosition, fileText.length()) + ">>>");
      // Keeps the original stack trace, so the Error points at where lexing actually failed.
      error.setStackTrace(e.getStackTrace());
      throw error;
    }
  }

  // Reports every identifier-like word found in [start, end) with the given kind.
  private static boolean stripWords(Processor<? super WordOccurrence> processor,
                                    CharSequence tokenText,
                                    int start,
                                    int end,
                                    WordOccurrence.Kind kind,
                                    WordOccurrence occurrence) {
    int wordStart = start;
    char ch;

    // Walks one char at a time. A word starts at an ASCII letter or digit, or at a Java identifier
    // start other than '$'. For example, "foo-bar_1 $x" yields "foo", "bar_1" and "x".
    while (wordStart != end) {
      ch = tokenText.charAt(wordStart);
      if (ch >= 'a' && ch <= 'z' ||
          ch >= 'A' && ch <= 'Z' ||
          ch >= '0' && ch <= '9' ||
          Character.isJavaIdentifierStart(ch)
          && ch != '$') {
        int wordEnd = wordStart + 1;
        while (wordEnd != end) {
          ch = tokenText.charAt(wordEnd);
          if (ch >= 'a' && ch <= 'z' ||
              ch >= 'A' && ch <= 'Z' ||
              ch >= '0' && ch <= '9' ||
              Character.isJavaIdentifierPart(ch)
              && ch != '$') {
            wordEnd++;
          }
          else {
            break;
          }
        }

        // The caller's occurrence is reused when given. When it is null, a new one is created here
        // but is not handed back to the caller.
        if (occurrence == null) {
          occurrence = new WordOccurrence(tokenText, wordStart, wordEnd, kind);
        }
        else {
          occurrence.init(tokenText, wordStart, wordEnd, kind);
        }

        if (!processor.process(occurrence)) {
          return false;
        }

        // The char at wordEnd is not a word char, so the next pass skips it through the else
        // branch.
        wordStart = wordEnd;
      }
      else {
        wordStart++;
      }
    }

    return true;
  }
}
