package com.jetbrains.php.composer.actions.log.lang.lexer;

import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.FlexLexer;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.composer.actions.log.ComposerLogConsoleViewInterface.MessagePart;

import static com.jetbrains.php.composer.actions.log.lang.lexer.ComposerLogTokenTypes.*;

/**
 * Splits the Composer log into its lines' parts by the prefix each line starts with (see
 * {@link MessagePart}): a message id line ({@code MESSAGE_ID}, then optionally the settings tag and the settings id
 * as {@code TEXT}), a command line (its tag, then {@code COMMAND_TEXT}), output and summary lines (one token each, the
 * prefix included). Spaces and line breaks are whitespace; a line with no known prefix is a bad character.
 */
public final class ComposerLogLexer extends FlexAdapter {
  public ComposerLogLexer() {
    super(new Scanner());
  }

  private static final class Scanner implements FlexLexer {
    private static final int LINE_START = 0;
    private static final int AFTER_MESSAGE_ID = 1;
    private static final int SETTINGS_ID = 2;
    private static final int COMMAND = 3;
    private static final char SETTINGS_ID_TAG = '\u2006';
    private static final char FIRST_ID_SYMBOL = '\u2000';

    private CharSequence myBuffer;
    private int myEnd;
    private int myTokenStart;
    private int myTokenEnd;
    private int myState;

    @Override
    public void reset(CharSequence buffer, int start, int end, int initialState) {
      myBuffer = buffer;
      myEnd = end;
      // The first advance starts its token at start.
      myTokenEnd = start;
      myState = initialState;
    }

    @Override
    public IElementType advance() {
      myTokenStart = myTokenEnd;
      // Returning null ends lexing of the range.
      if (myTokenStart >= myEnd) return null;
      char c = myBuffer.charAt(myTokenStart);
      // A run of whitespace is one token. A newline in it returns to LINE_START so the next line
      // is read by its prefix. Spaces without a newline keep the state, so a settings tag after a
      // space is still seen.
      if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
        myTokenEnd = myTokenStart;
        while (myTokenEnd < myEnd && " \t\r\n".indexOf(myBuffer.charAt(myTokenEnd)) >= 0) {
          if (myBuffer.charAt(myTokenEnd) == '\n') myState = LINE_START;
          myTokenEnd++;
        }
        return WHITE_SPACE;
      }
      return switch (myState) {
        // After the id, only the settings tag may follow on the line. Anything else makes the rest
        // of the line one bad character token.
        case AFTER_MESSAGE_ID -> c == SETTINGS_ID_TAG ? token(myTokenStart + 1, SETTINGS_ID_TAG_START, SETTINGS_ID)
                                                      : token(lineEnd(), BAD_CHARACTER, LINE_START);
        case SETTINGS_ID -> token(lineEnd(), TEXT, LINE_START);
        case COMMAND -> token(lineEnd(), COMMAND_TEXT, LINE_START);
        default -> lineStart(c);
      };
    }

    private IElementType lineStart(char c) {
      if (MessagePart.ID.getPrefix().charAt(0) == c) {
        int end = myTokenStart + 1;
        while (end < myEnd && myBuffer.charAt(end) >= FIRST_ID_SYMBOL && myBuffer.charAt(end) <= SETTINGS_ID_TAG) end++;
        return token(end, MESSAGE_ID, AFTER_MESSAGE_ID);
      }
      // The command tag is one character. The rest of the line is then read in the COMMAND state.
      if (MessagePart.COMMAND.getPrefix().charAt(0) == c) return token(myTokenStart + 1, COMMAND_TAG_START, COMMAND);
      // Output and summary tokens include their prefix character.
      if (MessagePart.OUTPUT.getPrefix().charAt(0) == c) return token(lineEnd(), OUTPUT_TEXT, LINE_START);
      if (MessagePart.SUCCESS_SUMMARY.getPrefix().charAt(0) == c || MessagePart.FAILURE_SUMMARY.getPrefix().charAt(0) == c) {
        return token(lineEnd(), SUMMARY_TEXT, LINE_START);
      }
      // A line starting with no known prefix becomes one bad character token up to its trimmed
      // end.
      return token(lineEnd(), BAD_CHARACTER, LINE_START);
    }

    /** The end of the current line's text, trailing spaces left out. */
    private int lineEnd() {
      // Every token must be non-empty or the lexer would not move on. The trim never goes below
      // one character past the start, and the first character is never a line break. For example,
      // with "Xabc  \r\n" at 0, the first loop stops at 7 and the trim gives 4, so the token
      // covers "Xabc". The trimmed spaces become the next whitespace token.
      int end = myTokenStart;
      while (end < myEnd && myBuffer.charAt(end) != '\n') end++;
      while (end > myTokenStart + 1 && " \t\r".indexOf(myBuffer.charAt(end - 1)) >= 0) end--;
      return end;
    }

    /**
     * This sets where the token ends and the state the next advance starts in.
     */
    private IElementType token(int end, IElementType type, int nextState) {
      myTokenEnd = end;
      myState = nextState;
      return type;
    }

    /**
     * FlexAdapter uses this to resume lexing from a state it saved earlier.
     */
    @Override
    public void yybegin(int state) {
      myState = state;
    }

    @Override
    public int yystate() {
      return myState;
    }

    @Override
    public int getTokenStart() {
      return myTokenStart;
    }

    @Override
    public int getTokenEnd() {
      return myTokenEnd;
    }
  }
}
