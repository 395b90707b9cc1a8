/*
 * Splits a Smarty template into tokens for the IntelliJ lexer API, using start and end delimiters
 * given to the constructor instead of fixed braces. The token getters call locateToken lazily: it
 * reads the current lexical state, matches one token starting at the previous token end, and
 * leaves the state for the next token in myState, while advance only clears the cached token type.
 * Text outside tags becomes TEMPLATE_HTML_TEXT, and tags, expressions, quoted strings, literal
 * blocks and the ldelim/rdelim tags each have their own states. Delimiters and double quotes that
 * open nested constructs push a bit onto a small stack, so the matching close knows whether to
 * resume the enclosing expression or the double-quoted string. getState packs that stack, its
 * depth and two states into one int, and start unpacks it to resume lexing mid-file.
 */
package com.jetbrains.smarty.lang.lexer;

import com.intellij.lexer.LexerBase;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.smarty.SmartyCompletionContributor;
import com.jetbrains.smarty.lang.SmartyElementTypes;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SmartyCustomDelimiterLexer extends LexerBase {
  private static final Logger LOG = Logger.getInstance(SmartyCustomDelimiterLexer.class);
  private final String myStartDelimiter;
  private final String myEndDelimiter;
  /**
   * When true, whitespace may follow the start delimiter and the '/' of an end tag; when false, a
   * start delimiter followed by whitespace is emitted as HTML text instead of opening a tag.
   */
  private final boolean myAllowWhiteSpaces;

  protected CharSequence myBuffer;

  private int myBufferEnd;

  /**
   * State in which the next token will be lexed; locateToken copies it into myLexerState before
   * matching, and the matching branch may overwrite it for the token after.
   */
  private int myState;
  /**
   * State in which the current token was lexed; this, not myState, is what getState reports.
   */
  private int myLexerState;

  /**
   * Null means the current token has not been located yet, so any getter runs locateToken first;
   * it also stays null once the buffer end is reached.
   */
  private IElementType myTokenType;
  protected int myTokenStart;
  private int myTokenEnd;

  public static final int YYINITIAL_STATE = 0;

  //under double quotes
  public static final int DOUBLE_QUOTE_STRING_STATE = 1;

  //custom identifier inside a double-quoted string
  public static final int CID_STATE = 2;

  //under single quote
  public static final int SINGLE_QUOTE_STRING_STATE = 3;

  /**
   * Entered after the literal tag name in a start tag; expects optional whitespace and then the
   * end delimiter.
   */
  public static final int LITERAL1_STATE = 4;

  /**
   * Raw content of a literal block, emitted as one HTML text token up to the closing literal tag.
   */
  public static final int LITERAL2_STATE = 5;

  public static final int LITERAL3_STATE = 6;

  //after smarty start delimiter
  public static final int START_TAG_STATE = 7;

  public static final int USER_FUNCTION_STATE = 8;

  /**
   * Entered after a start delimiter followed by ldelim; expects the tag name and then the end
   * delimiter.
   */
  public static final int LEFT_DELIMITER_STATE_STATE = 9;

  public static final int RIGHT_DELIMITER_STATE_STATE = 10;

  //inside smarty end tag
  public static final int END_TAG_STATE = 11;

  /**
   * After the name in an end tag; only whitespace and the end delimiter are accepted here.
   */
  public static final int TAG_CLOSING_STATE = 12;

  /**
   * Inside a tag expression, where operators, keywords, numbers, identifiers and strings are
   * recognised.
   */
  public static final int SMARTY_STATE = 13;

  /**
   * Iteration order matters: the SMARTY_STATE loop accepts the first entry that matches, so
   * multi-word and longer operators are inserted before their prefixes, for example "===" before
   * "==" before "=".
   */
  private static final Map<String, IElementType> mySimpleTokens = new LinkedHashMap<>();
  /**
   * Set to DOUBLE_QUOTE_STRING_STATE while a backquoted expression inside a double-quoted string
   * is open, so the closing backquote can return to the string.
   */
  private int myStateToReturnFromExpression = YYINITIAL_STATE;

  private int myTagsReturnStack = 0; // by default, return to YYINITIAL_STATE
  private int myNestingDepth = 0;

  /**
   * Width of each packed state field; five bits hold values 0 to 31, enough for the states 0 to
   * 13.
   */
  private static final int bitsPerState = 5;

  public static final String LITERAL_TAG = "literal";

  public static final String LEFT_DELIMITER_TAG = "ldelim";

  public static final String RIGHT_DELIMITER_TAG = "rdelim";

  static {
    mySimpleTokens.put("is not even by", SmartyTokenTypes.IS_NOT_EVEN_BY);
    mySimpleTokens.put("is not div by", SmartyTokenTypes.IS_NOT_DIV_BY);
    mySimpleTokens.put("is not odd by", SmartyTokenTypes.IS_NOT_ODD_BY);
    mySimpleTokens.put("is not even", SmartyTokenTypes.IS_NOT_EVEN);
    mySimpleTokens.put("is even by", SmartyTokenTypes.IS_EVEN_BY);
    mySimpleTokens.put("is not odd", SmartyTokenTypes.IS_NOT_ODD);
    mySimpleTokens.put("is odd by", SmartyTokenTypes.IS_ODD_BY);
    mySimpleTokens.put("is div by", SmartyTokenTypes.IS_DIV_BY);
    mySimpleTokens.put("is even", SmartyTokenTypes.IS_EVEN);
    mySimpleTokens.put("is odd", SmartyTokenTypes.IS_ODD);

    mySimpleTokens.put("false", SmartyTokenTypes.BOOLEAN_VALUE);
    mySimpleTokens.put("true", SmartyTokenTypes.BOOLEAN_VALUE);

    mySimpleTokens.put("===", SmartyTokenTypes.IDENTICAL);
    mySimpleTokens.put("!==", SmartyTokenTypes.NOT_IDENTICAL);

    mySimpleTokens.put("and", SmartyTokenTypes.AND_KEYWORD);
    mySimpleTokens.put("xor", SmartyTokenTypes.XOR_KEYWORD);
    mySimpleTokens.put("neq", SmartyTokenTypes.NEQ_KEYWORD);
    mySimpleTokens.put("lte", SmartyTokenTypes.LTE_KEYWORD);
    mySimpleTokens.put("gte", SmartyTokenTypes.GTE_KEYWORD);
    mySimpleTokens.put("not", SmartyTokenTypes.NOT_KEYWORD);
    mySimpleTokens.put("mod", SmartyTokenTypes.MOD_KEYWORD);
    mySimpleTokens.put("yes", SmartyTokenTypes.BOOLEAN_VALUE);
    mySimpleTokens.put("off", SmartyTokenTypes.BOOLEAN_VALUE);
    mySimpleTokens.put("or", SmartyTokenTypes.OR_KEYWORD);
    mySimpleTokens.put("eq", SmartyTokenTypes.EQ_KEYWORD);
    mySimpleTokens.put("ne", SmartyTokenTypes.NE_KEYWORD);
    mySimpleTokens.put("lt", SmartyTokenTypes.LT_KEYWORD);
    mySimpleTokens.put("gt", SmartyTokenTypes.GT_KEYWORD);
    mySimpleTokens.put("ge", SmartyTokenTypes.GE_KEYWORD);
    mySimpleTokens.put("le", SmartyTokenTypes.LE_KEYWORD);
    mySimpleTokens.put("on", SmartyTokenTypes.BOOLEAN_VALUE);
    mySimpleTokens.put("no", SmartyTokenTypes.BOOLEAN_VALUE);
    mySimpleTokens.put("as", SmartyTokenTypes.AS_KEYWORD);

    mySimpleTokens.put("!=", SmartyTokenTypes.NE);
    mySimpleTokens.put(">=", SmartyTokenTypes.GE);
    mySimpleTokens.put("<=", SmartyTokenTypes.LE);
    mySimpleTokens.put("==", SmartyTokenTypes.EQ_EQ);
    mySimpleTokens.put("=>", SmartyTokenTypes.ARRAY_ASSIGNMENT);
    mySimpleTokens.put("++", SmartyTokenTypes.PLUS_PLUS);
    mySimpleTokens.put("--", SmartyTokenTypes.MINUS_MINUS);
    mySimpleTokens.put(">>", SmartyTokenTypes.R_SHIFT);
    mySimpleTokens.put("<<", SmartyTokenTypes.L_SHIFT);
    mySimpleTokens.put("->", SmartyTokenTypes.ARROW);
    mySimpleTokens.put("&&", SmartyTokenTypes.AND_AND);
    mySimpleTokens.put("||", SmartyTokenTypes.OR_OR);
    mySimpleTokens.put("::", SmartyTokenTypes.COLON_COLON);
    mySimpleTokens.put("\\", SmartyTokenTypes.BACK_SLASH);
    mySimpleTokens.put(":", SmartyTokenTypes.DOT_DOT);
    mySimpleTokens.put(";", SmartyTokenTypes.SEMICOLON);
    mySimpleTokens.put("#", SmartyTokenTypes.SHARP);
    mySimpleTokens.put("[", SmartyTokenTypes.L_BRACKET);
    mySimpleTokens.put("]", SmartyTokenTypes.R_BRACKET);
    mySimpleTokens.put("(", SmartyTokenTypes.L_PAR);
    mySimpleTokens.put(")", SmartyTokenTypes.R_PAR);
    mySimpleTokens.put("$", SmartyTokenTypes.DOLLAR);
    mySimpleTokens.put("=", SmartyTokenTypes.EQ);
    mySimpleTokens.put(">", SmartyTokenTypes.GT);
    mySimpleTokens.put("<", SmartyTokenTypes.LT);
    mySimpleTokens.put(".", SmartyTokenTypes.DOT);
    mySimpleTokens.put("+", SmartyTokenTypes.ADD);
    mySimpleTokens.put("-", SmartyTokenTypes.SUB);
    mySimpleTokens.put("*", SmartyTokenTypes.MUL);
    mySimpleTokens.put("/", SmartyTokenTypes.DIV);
    mySimpleTokens.put("%", SmartyTokenTypes.MOD);
    mySimpleTokens.put("@", SmartyTokenTypes.SILENCE);
    mySimpleTokens.put("!", SmartyTokenTypes.NOT);
    mySimpleTokens.put("|", SmartyTokenTypes.OR);
    mySimpleTokens.put("&", SmartyTokenTypes.AND);
    mySimpleTokens.put("^", SmartyTokenTypes.XOR);
    mySimpleTokens.put(",", SmartyTokenTypes.COMMA);
    mySimpleTokens.put("~", SmartyTokenTypes.BIT_NOT);
    mySimpleTokens.put("?", SmartyTokenTypes.QUESTION);
  }

  /**
   * Returns a new array on each call, so a caller may modify it without affecting later callers.
   */
  public static String[] FOR_PROPERTIES() {
    return new String[]{"iteration", "total", "first", "last"};
  }

  public static String[] FOR_EACH_PROPERTIES() {
    return new String[]{"key", "iteration", "index", "total", "first", "last"};
  }

  public SmartyCustomDelimiterLexer(String start, String end, boolean allowWhiteSpaces) {
    this.myStartDelimiter = start;
    this.myEndDelimiter = end;
    this.myAllowWhiteSpaces = allowWhiteSpaces;
    // Comments are the delimiters wrapped around '*', e.g. "{" and "}" give "{*" and "*}".
    myCommentStart = myStartDelimiter + "*";
    myCommentEnd = "*" + myEndDelimiter;
  }

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    // myTokenEnd is set to startOffset because locateToken begins each token where the previous
    // one ended.
    myBuffer = buffer;
    myTokenType = null;
    myTokenStart = startOffset;
    myTokenEnd = startOffset;
    myBufferEnd = endOffset;

    // Worked example: state 34208 unpacks to lexer state (34208>>5)&31 = 13 (SMARTY_STATE), depth
    // (34208>>10)&31 = 1, stack 34208>>15 = 1 and return state 0.
    myLexerState = myState = ((initialState >> bitsPerState) & 0b11111);
    myStateToReturnFromExpression = initialState & 0b11111;

    // our initial state is an int, and contains 4 parts:
    // returnStack: 17 bits : xxxxxxxxxxxxxxxxx
    // nestingDepth: 5 bits : xxxxx
    // myLexerState: 5 bits : xxxxx
    // myStateToReturnFromExpression: 5 bits : xxxxx

    myNestingDepth = (initialState >> 10) & 0b11111;
    myTagsReturnStack = initialState >> 15;
  }

  @NotNull
  @Override
  public CharSequence getBufferSequence() {
    return myBuffer;
  }

  @Override
  public IElementType getTokenType() {
    // Lazily computes the token on first query; repeated calls return the cached token until
    // advance clears it.
    locateToken();
    return myTokenType;
  }

  @Override
  public int getState() {
    // We pack the 4 parts:
    // myTagsReturnStack, myNestingDepth, myLexerState and myStateToReturnFromExpression into an INTEGER

    // one bit for each nesting depth - 0 means DOUBLE_QUOTE_STRING_STATE when popped, 1 means SMARTY_STATE
    return (myTagsReturnStack << 15) + (myNestingDepth << 10) + (myLexerState << bitsPerState) + myStateToReturnFromExpression;
  }

  @Override
  public int getTokenStart() {
    locateToken();
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    locateToken();
    return myTokenEnd;
  }

  @Override
  public void advance() {
    // Clearing the type is enough to advance: the next getter calls locateToken, which starts at
    // the current myTokenEnd.
    myTokenType = null;
  }

  @Override
  public int getBufferEnd() {
    return myBufferEnd;
  }


  // pops nested depth state, and returns the new lexical state
  private int popNested() {
    // At depth 0 there is nothing to pop, so a close falls back to plain template text.
    if (myNestingDepth <= 0)
      return YYINITIAL_STATE;
    myNestingDepth--;
    // Example: pushNested(true) at depth 0 sets bit 0 and raises depth to 1; the next pop lowers
    // depth to 0, finds bit 0 set and returns SMARTY_STATE.
    if ((myTagsReturnStack & (1 << myNestingDepth)) != 0)
      return SMARTY_STATE;
    else
      return DOUBLE_QUOTE_STRING_STATE;
  }

  /**
   * Records where the matching end delimiter or closing quote should return: bit myNestingDepth of
   * the stack is set to 1 for SMARTY_STATE and 0 for DOUBLE_QUOTE_STRING_STATE. The bit is
   * cleared before it is written, so a value left by an earlier tag at this depth does not remain.
   */
  private void pushNested(boolean doReturnToSmarty) {
    myTagsReturnStack &= ~(1 << myNestingDepth);
    myTagsReturnStack |= ((doReturnToSmarty ? 1 : 0) << myNestingDepth);
    myNestingDepth++;
  }

  /**
   * Matches exactly one token at myTokenEnd according to myState, filling myTokenType, myTokenEnd
   * and the next myState; within each state the order of the checks decides which reading wins.
   */
  private void locateToken() {
    if (myTokenType != null) return;

    // Captured before any branch changes myState, so getState reports the state in which this
    // token began.
    myLexerState = myState;
    myTokenStart = myTokenEnd;
    int offset = myTokenStart;
    int end = myBufferEnd;

    if (offset >= end)
    {
      myTokenType = null;
      return;
    }

    if (myLexerState == YYINITIAL_STATE)
    {
      // Smarty comment
      if (matches(myCommentStart, myCommentEnd, offset, end, SmartyTokenTypes.COMMENT)) {
        return;
      }

      // {ldelim}
      if (matchesStartWithLookAhead(myStartDelimiter, LEFT_DELIMITER_TAG, offset, end, SmartyElementTypes.TEMPLATE_HTML_TEXT)) {
        myState = LEFT_DELIMITER_STATE_STATE;
        return;
      }
      // {rdelim}
      if (matchesStartWithLookAhead(myStartDelimiter, RIGHT_DELIMITER_TAG, offset, end, SmartyTokenTypes.SKIP)) {
        myState = RIGHT_DELIMITER_STATE_STATE;
        return;
      }

      if (matchesStartOrEndDelimiter(offset, end, true)) {
        return;
      }
    }
    else if (myLexerState == END_TAG_STATE || myLexerState == START_TAG_STATE)
    {
      if (matchesIdentifier(offset, end, SmartyTokenTypes.IDENTIFIER)) {
        // Kept so the tag name can be compared against the predefined functions and the literal
        // tag.
        String text = myBuffer.subSequence(offset, myTokenEnd).toString();

        if (myLexerState == END_TAG_STATE)
          myState = TAG_CLOSING_STATE;
        else
          myState = SMARTY_STATE;

        // Names listed by SmartyCompletionContributor.getPredefinedFunctions() get their own token
        // type; other names stay IDENTIFIER.
        if (SmartyCompletionContributor.getPredefinedFunctions().contains(text)) {
          myTokenType = SmartyTokenTypes.PREDEFINED_FUNCTION;
          // Only a start tag enters literal mode; the end literal tag goes to TAG_CLOSING_STATE
          // like any other end tag.
          if (LITERAL_TAG.equals(text) && myState == SMARTY_STATE) myState = LITERAL1_STATE;
        }
        return;
      }
      else if (matchesStart(myEndDelimiter, offset, end, SmartyTokenTypes.TAG_END)) {
        myState = popNested();
        return;
      }
      else if (matchesStartOrEndDelimiter(offset, end, true)) {
        // A nested tag right after the start delimiter records that its end must return to
        // SMARTY_STATE.
        pushNested(true);
        return;
      }

      // Reached when whitespace is allowed: START_TAG_START covers only the delimiter, so the
      // spaces arrive here and the state stays on the tag name.
      if (matchesWhiteSpaces(offset, end, SmartyTokenTypes.WHITE_SPACE)) {
        LOG.debug("Read whitespace where there should not be one: \nTexct: "
            + myBuffer.subSequence(0, myTokenEnd < myBuffer.length() ? myTokenEnd + 1 : myBuffer.length()));
        return;
      }

      // Each of these opening characters starts an expression rather than a tag name, e.g. "{$x}"
      // yields DOLLAR and switches to SMARTY_STATE.
      if (matchesStart("$", offset, end, SmartyTokenTypes.DOLLAR)) {
        myState = SMARTY_STATE;
        return;
      }

      if (matchesStart("(", offset, end, SmartyTokenTypes.L_PAR)) {
        myState = SMARTY_STATE;
        return;
      }

      if (matchesStart("-", offset, end, SmartyTokenTypes.SUB)) {
        myState = SMARTY_STATE;
        return;
      }

      if (matchesStart("!", offset, end, SmartyTokenTypes.NOT)) {
        myState = SMARTY_STATE;
        return;
      }

      if (matchesStart("~", offset, end, SmartyTokenTypes.NOT)) {
        myState = SMARTY_STATE;
        return;
      }

      if (matchesStart("++", offset, end, SmartyTokenTypes.PLUS_PLUS)) {
        myState = SMARTY_STATE;
        return;
      }

      if (matchesStart("--", offset, end, SmartyTokenTypes.MINUS_MINUS)) {
        myState = SMARTY_STATE;
        return;
      }
      if (matchesStart("ne", offset, end, SmartyTokenTypes.NE)) {
        myState = SMARTY_STATE;
        return;
      }

      if (matchesStart("not", offset, end, SmartyTokenTypes.NOT)) {
        myState = SMARTY_STATE;
        return;
      }

      if (matchesStart("#", offset, end, SmartyTokenTypes.SHARP)) {
        myState = SMARTY_STATE;
        return;
      }

      // Single-quoted strings push nothing: their closing quote always returns to SMARTY_STATE.
      if (matchesStart("'", offset, end, SmartyTokenTypes.SINGLE_QUOTE)) {
        myState = SINGLE_QUOTE_STRING_STATE;
        return;
      }
      if (matchesStart("\"", offset, end, SmartyTokenTypes.DOUBLE_QUOTE)) {
        // The pushed bit is removed again by popNested when the closing double quote is lexed.
        pushNested(true);
        myState = DOUBLE_QUOTE_STRING_STATE;
        return;
      }
    }
    else if (myLexerState == TAG_CLOSING_STATE)
    {
      // Anything other than whitespace or the end delimiter after an end tag's name falls through
      // to a one-character BAD_CHARACTER.
      if (matchesWhiteSpaces(offset, end, SmartyTokenTypes.WHITE_SPACE)) {
        return;
      }
      if (matchesStart(myEndDelimiter, offset, end, SmartyTokenTypes.TAG_END)) {
        myState = popNested();
        return;
      }
    }
    else if (myLexerState == SMARTY_STATE)
    {
      Set<Map.Entry<String, IElementType>> entries = mySimpleTokens.entrySet();

      // Checked before the operator table so that an end delimiter also present there, such as
      // ">", closes the tag.
      if (matchesStart(myEndDelimiter, offset, end, SmartyTokenTypes.TAG_END)) {
        myState = popNested();
        return;
      }

      if (matchesWhiteSpaces(offset, end, SmartyTokenTypes.WHITE_SPACE)) {
        return;
      }
      // process numbers
      if (matchesNumeric(offset, end, SmartyTokenTypes.NUMERIC_LITERAL)) {
        return;
      }

      // Save the length of the identifier if we find any.
      int identifierLength = 0;

      // We keep the identifier found. We need to remember it since
      //  `true` takes less space than `truex`.
      IElementType idTokenType = null;

      // we remember the end as it is reset by matches* functions.
      int idTokenEnd = myTokenStart;

      // The identifier is matched first but not returned yet, so the keyword loop can prefer a
      // keyword of equal or greater length.
      if (matchesIdentifier(offset, end, SmartyTokenTypes.IDENTIFIER)) {
        identifierLength = myTokenEnd - myTokenStart;
        idTokenEnd = myTokenEnd;
        idTokenType = myTokenType;
      }

      // If the previous is $, it's a variable. We must not return any keyword.
      if(myTokenStart - 1 >= 0 && myBuffer.charAt(myTokenStart - 1) != '$') {
        // match all the built-in keywords and operators
        for (Map.Entry<String, IElementType> entry : entries)
        {
          // Matching ignores case, so "AND" and "True" are keywords too; a failed length check
          // leaves fields set, which the identifier branch below overwrites.
          if (matchesStartIgnoreCase(entry.getKey(), offset, end, entry.getValue())) {

            // If the token is at least as long as the identifier, use that.
            if (myTokenEnd - myTokenStart >= identifierLength) {
              return;
            }
          }
        }
      }

      // Otherwise use the identifier found above.
      if (identifierLength != 0) {
        myTokenEnd = idTokenEnd;
        myTokenType = idTokenType;
        return;
      }

      if (matchesStart("\"", offset, end, SmartyTokenTypes.DOUBLE_QUOTE)) {
        // The bit set to 1 makes the closing quote's pop match this push while the state itself
        // returns to SMARTY_STATE.
        pushNested(true); // need to remember the origin
        myState = DOUBLE_QUOTE_STRING_STATE;
        return;
      }
      if (matchesStart("'", offset, end, SmartyTokenTypes.SINGLE_QUOTE)) {
        myState = SINGLE_QUOTE_STRING_STATE;
        return;
      }

      // A backquote is not in the operator table, so it reaches this point and closes or opens an
      // embedded expression depending on where the expression started.
      if (myStateToReturnFromExpression == DOUBLE_QUOTE_STRING_STATE) {
        // if the expression came from a string, a backquote ends it and returns to the string
        if (matchesStart("`", offset, end, SmartyTokenTypes.BACK_QUOTE)) {
          // Reset so a later backquote in the same string opens a new expression instead of
          // closing one.
          myStateToReturnFromExpression = YYINITIAL_STATE;
          myState = DOUBLE_QUOTE_STRING_STATE;
          return;
        }
      } else {
        // otherwise a backquote starts an embedded expression
        if (matchesStart("`", offset, end, SmartyTokenTypes.BACK_QUOTE)) {
          myStateToReturnFromExpression = SMARTY_STATE;
          return;
        }
      }

      // Checked last: a nested start delimiter
      if (matchesStartOrEndDelimiter(offset, end, true)) {
        // Example: in "{func a={$b}}" the inner tag's end delimiter pops this bit and resumes the
        // outer expression.
        pushNested(true);
        return;
      }
    }
    else if (myLexerState == DOUBLE_QUOTE_STRING_STATE)
    {
      if (matchesStartOrEndDelimiter(offset, end, true)) {
        // A bit of 0 makes the nested tag's end delimiter return into the string, as in "a {$b} c"
        // inside double quotes.
        pushNested(false);
        return;
      }
      if (matchesStart("\"", offset, end, SmartyTokenTypes.DOUBLE_QUOTE)) {
        // The popped state is discarded because leaving a string always resumes SMARTY_STATE; the
        // pop only removes the entry pushed at the opening quote.
        popNested();
        myState = SMARTY_STATE;
        return;
      }
      if (matchesStart("`", offset, end, SmartyTokenTypes.BACK_QUOTE)) {
        myState = SMARTY_STATE;
        myStateToReturnFromExpression = DOUBLE_QUOTE_STRING_STATE;
        return;
      }
      if (matchesStart("$", offset, end, SmartyTokenTypes.DOLLAR)) {
        // A "$" inside a double-quoted string starts an embedded variable name lexed in CID_STATE.
        myState = CID_STATE;
        return;
      }

      // When the literal consumes nothing, such as at a line break, the fallback below emits a
      // one-character BAD_CHARACTER and the state stays.
      if (matchesString(offset, end, SmartyTokenTypes.STRING_LITERAL, false)) {
        return;
      }
    }
    else if (myLexerState == SINGLE_QUOTE_STRING_STATE)
    {
      if (matchesStart("'", offset, end, SmartyTokenTypes.SINGLE_QUOTE)) {
        myState = SMARTY_STATE;
        return;
      }
      if (matchesString(offset, end, SmartyTokenTypes.STRING_LITERAL, true)) {
        return;
      }
    }
    else if (myLexerState == CID_STATE)
    {
      if (matchesIdentifier(offset, end, SmartyTokenTypes.IDENTIFIER)) {
        return;
      }
      if (matchesNumeric(offset, end, SmartyTokenTypes.NUMERIC_LITERAL)) {
        return;
      }
      if (matchesStart("[", offset, end, SmartyTokenTypes.L_BRACKET)) {
        return;
      }
      if (matchesStart("]", offset, end, SmartyTokenTypes.R_BRACKET)) {
        return;
      }
      // A double quote ends both the variable and the string, popping the bit pushed at the
      // opening quote.
      if (matchesStart("\"", offset, end, SmartyTokenTypes.DOUBLE_QUOTE)) {
        popNested();
        myState = SMARTY_STATE;
        return;
      }
      if (matchesStart("`", offset, end, SmartyTokenTypes.BACK_QUOTE)) {
        myState = SMARTY_STATE;
        return;
      }
      if (matchesStart("$", offset, end, SmartyTokenTypes.DOLLAR)) {
        return;
      }
      // If we can't continue lexing custom identifier, we're back in string mode.
      myTokenEnd = offset + 1;
      myState = DOUBLE_QUOTE_STRING_STATE;
      myTokenType = SmartyTokenTypes.STRING_LITERAL;
      return;
    }
    else if (myLexerState == LITERAL1_STATE)
    {
      // expect the end delimiter of the {literal} tag
      if (matchesWhiteSpaces(offset, end, SmartyTokenTypes.WHITE_SPACE)) {
        return;
      }
      if (matchesStart(myEndDelimiter, offset, end, SmartyTokenTypes.TAG_END)) {
        myState = LITERAL2_STATE;
        return;
      }
      // Any other input leaves literal mode with a BAD_CHARACTER token and resumes plain template
      // text.
      myTokenType = SmartyTokenTypes.BAD_CHARACTER;
      myState = YYINITIAL_STATE;
      return;
    }
    else if (myLexerState == LITERAL2_STATE)
    {
      // consume until {/literal}, then back to YYINITIAL_STATE

      String suffix = myStartDelimiter + "/" + LITERAL_TAG + myEndDelimiter;
      int pos = CharArrayUtil.indexOf(myBuffer, suffix, myTokenStart);
      // The closing tag itself is not consumed here; YYINITIAL_STATE lexes it as a normal end tag
      // next.
      myState = YYINITIAL_STATE;

      if (pos == -1) {
        // no more {/literal} found, abort!
        myTokenEnd = end;
      }
      else {
        myTokenEnd = pos;
      }
      myTokenType = SmartyElementTypes.TEMPLATE_HTML_TEXT;
      return;
    }
    else if (myLexerState == LEFT_DELIMITER_STATE_STATE)
    {
      // The start delimiter token stopped before the name, after any whitespace, so the name is
      // expected right here.
      if (matchesStart(LEFT_DELIMITER_TAG, offset, end, SmartyTokenTypes.LDELIM)) {
        return;
      }

      if (matchesStart(myEndDelimiter, offset, end, SmartyTokenTypes.SKIP)) {
        myState = YYINITIAL_STATE;
        return;
      }
    }
    else if (myLexerState == RIGHT_DELIMITER_STATE_STATE)
    {
      if (matchesStart(RIGHT_DELIMITER_TAG, offset, end, SmartyTokenTypes.RDELIM)) {
        return;
      }

      if (matchesStart(myEndDelimiter, offset, end, SmartyElementTypes.TEMPLATE_HTML_TEXT)) {
        myState = YYINITIAL_STATE;
        return;
      }
    }

    // All other text
    if (myLexerState == YYINITIAL_STATE) {
      int nextSmartyPiece = findSmartyTagOffset(myTokenStart);
      myTokenEnd = nextSmartyPiece >= 0 ? nextSmartyPiece : end;
      myTokenType = SmartyElementTypes.TEMPLATE_HTML_TEXT;
    }
    else {
      // In any other state an unmatched character becomes a one-character BAD_CHARACTER token and
      // the state is kept.
      myTokenEnd = myTokenStart + 1;
      myTokenType = SmartyTokenTypes.BAD_CHARACTER;
    }
  }

  /**
   * Returns the offset of the next start delimiter that isValidStarDelimiterAt accepts, or -1;
   * example: in "a { b {$x}" with "{" and whitespace disallowed, "{ " is skipped and the "{" of
   * "{$x}" is returned.
   */
  private int findSmartyTagOffset(int from) {
    int offset = from;

    while ((offset = CharArrayUtil.indexOf(myBuffer, myStartDelimiter, offset)) >= 0) {
      if (isValidStarDelimiterAt(offset)) {
        return offset;
      }
      offset++;
    }
    return -1;
  }

  /**
   * With assignFields true it emits START_TAG_START, END_TAG_START or HTML text and sets the next
   * state; with false the result is true exactly when a delimiter is present and passes
   * isValidStarDelimiterAt.
   */
  private boolean matchesStartOrEndDelimiter(int offset, int end, boolean assignFields) {
    //noinspection ConstantConditions
    if (!CharArrayUtil.regionMatches(myBuffer, offset, end, myStartDelimiter)) {
      return false;
    }

    if (!isValidStarDelimiterAt(offset)) {
      return false;
    }

    if (assignFields) {
      myTokenType = SmartyTokenTypes.START_TAG_START;
    }

    if (assignFields) {
      myTokenEnd = offset + myStartDelimiter.length();
    }

    int tokenEnd = myTokenEnd;

    if (myAllowWhiteSpaces) {
      // Whitespace is only skipped locally to look for '/'; the tag start token still ends at the
      // delimiter unless a '/' follows.
      while (tokenEnd < end && Character.isWhitespace(myBuffer.charAt(tokenEnd))) {
        tokenEnd++;
      }
      if (assignFields) {
        myState = START_TAG_STATE;
      }
    } else if (nextNotAWhiteSpace(end)) {
      if (assignFields) {
        myState = START_TAG_STATE;
      }
    } else {
      // A delimiter followed by whitespace is kept as HTML text, but true is still returned
      // because the delimiter was consumed.
      if (assignFields) {
        myTokenType = SmartyElementTypes.TEMPLATE_HTML_TEXT;
      }
      if (assignFields) {
        myState = YYINITIAL_STATE;
      }
      return true;
    }

    if (tokenEnd < end && myBuffer.charAt(tokenEnd) == '/') {
      // Example with whitespace allowed: "{ /if}" yields END_TAG_START covering "{ /" and then the
      // name "if".
      tokenEnd++;

      if (assignFields) {
        myState = END_TAG_STATE;
      }

      if (assignFields) {
        myTokenType = SmartyTokenTypes.END_TAG_START;
      }

      if (assignFields) {
        myTokenEnd = tokenEnd;
      }

      if (!myAllowWhiteSpaces) {
        // "{/" followed by whitespace is treated as HTML text in the same way as a start delimiter
        // followed by whitespace.
        if (!nextNotAWhiteSpace(end)) {
          if (assignFields) {
            myTokenType = SmartyElementTypes.TEMPLATE_HTML_TEXT;
          }
          if (assignFields) {
            myState = YYINITIAL_STATE;
          }
          return true;
        }
      }
    }

    return true;
  }

  private boolean nextNotAWhiteSpace(int end) {
    // Tests the character right after the current token end; the end of the range counts as
    // non-whitespace.
    return myTokenEnd >= end || !Character.isWhitespace(myBuffer.charAt(myTokenEnd));
  }

  /**
   * Consumes string text up to a stop character and returns true only if at least one character
   * was consumed; example: in double quotes "a\"b$c" yields the literal a\"b, stopping at "$".
   */
  private boolean matchesString(int offset, int end, IElementType tokenType, boolean isSingleQuoted) {
    boolean returnValue = false;

    while (offset < end) {
      final char c = myBuffer.charAt(offset);
      // String literals never span a line break.
      if (c == '\r' || c == '\n') {
        break;
      }

      // A backslash as the last character in range is left out, so it is not paired with text
      // beyond end.
      if (c == '\\' && offset + 1 >= end) {
        break;
      }

      if (c == '\\' && offset + 1 < myBuffer.length()) {
        final char c2 = myBuffer.charAt(offset + 1);

        if (isSingleQuoted && c2 == '\'') {
          offset += 2;
          // escaping a single quote when in a single quote string is OK
          returnValue = true;
          continue;
        }

        if (!isSingleQuoted && (c2 == '\"' || c2 == '\\' || c2 == '$')) {
          // escaping a dollar sign, a backslash, or a double quote is OK when in a double quote string
          offset += 2;
          returnValue = true;
          continue;
        }
        // otherwise, fall through, and treat as a normal character (ie, backslash followed by anything besides ", $, or \ is allowed)
      }
      if (isSingleQuoted && c == '\'') {
        break;
      }
      // Each of these characters begins another token inside a double-quoted string, so the
      // literal stops before it.
      if (!isSingleQuoted && (c == '`' || c == '$' || c == '\"' || this.matchesStartOrEndDelimiter(offset, end, false))) {
        // if this is a double quoted string, and we see a backtick (to start an expression), a $ (to start a $variable token),
        // a double quote (to close the string) or a start delimiter, then it's time to finish up the current string and return it as a token
        break;
      }
      offset++;
      returnValue = true;
    }
    if (returnValue) {
      myTokenEnd = offset;
      myTokenType = tokenType;
    }
    return returnValue;
  }

  /**
   * A leading "0" is not followed by more digits: "012" lexes as "0" and "12", while "0.5" and
   * "3.14" are single tokens.
   */
  private boolean matchesNumeric(int offset, int end, IElementType tokenType) {
    final char c = myBuffer.charAt(offset);
    if (c == '0') {
      offset++;
      matchesPointAndNumeric(offset, end, tokenType);
      return true;
    }

    if (Character.isDigit(c)) {
      offset++;
      while (offset < end && Character.isDigit(myBuffer.charAt(offset))) {
        offset++;
      }
      myTokenType = tokenType;
      myTokenEnd = offset;
      matchesPointAndNumeric(offset, end, tokenType);
      return true;
    }

    return false;
  }

  private void matchesPointAndNumeric(int offset, int end, IElementType tokenType) {
    // The point is consumed even with no digits after it, so "5." is one token.
    if (offset < end && myBuffer.charAt(offset) == '.') {
      //Can be .04 or .2 etc
      offset++;
      while (offset < end && Character.isDigit(myBuffer.charAt(offset))) offset++;
    }
    myTokenType = tokenType;
    myTokenEnd = offset;
  }

  private boolean matchesWhiteSpaces(int offset, int end, IElementType tokenType) {
    char c = myBuffer.charAt(offset);
    if (Character.isWhitespace(c)) {
      offset++;
      while (offset < end) {
        c = myBuffer.charAt(offset);
        if (!Character.isWhitespace(c)) {
          break;
        }
        offset++;
      }
      myTokenType = tokenType;
      myTokenEnd = offset;
      return true;
    }
    return false;
  }

  /**
   * Accepts a letter or underscore followed by letters, digits or underscores; Character.isLetter
   * also admits non-ASCII letters.
   */
  private boolean matchesIdentifier(int offset, int end, IElementType tokenType) {
    char c = myBuffer.charAt(offset);
    if (!Character.isLetter(c) && c != '_') {
      return false;
    }

    offset++;
    while (offset < end) {
      c = myBuffer.charAt(offset);
      if (!Character.isLetterOrDigit(c) && c != '_') {
        break;
      }
      offset++;
    }

    myTokenType = tokenType;
    myTokenEnd = offset;
    return true;
  }

  private boolean matchesStartWithLookAhead(String prefix, String lookAhead, int offset, int end, IElementType tokenType) {
    boolean returnValue = false;
    // The whitespace skipped before the look-ahead belongs to this token, so "{ ldelim}" gives the
    // start delimiter token "{ " and the name begins right after it.
    if (CharArrayUtil.regionMatches(myBuffer, offset, end, prefix) && isValidStarDelimiterAt(offset)) {
      offset += prefix.length();
      if (StringUtil.isEmpty(lookAhead)) {
        returnValue = true;
      }
      else {
        while (offset < end && Character.isWhitespace(myBuffer.charAt(offset))) offset++;
        returnValue = CharArrayUtil.regionMatches(myBuffer, offset, end, lookAhead);
      }
    }
    if (returnValue) {
      myTokenType = tokenType;
      myTokenEnd = offset;
    }
    return returnValue;
  }

  private boolean matchesStart(String prefix, int offset, int end, IElementType tokenType) {
    if (CharArrayUtil.regionMatches(myBuffer, offset, end, prefix)) {
      myTokenType = tokenType;
      myTokenEnd = offset + prefix.length();
      return true;
    }
    return false;
  }

  /**
   * Returns false when the keyword would run past end; on success it sets the token fields like
   * matchesStart.
   */
  private boolean matchesStartIgnoreCase(String prefix, int offset, int end, IElementType tokenType) {
    final int len = prefix.length();

    if (offset + len > end) {
      return false;
    }

    final int prefixEnd = offset + len;
    final String region = myBuffer.subSequence(offset, prefixEnd).toString();

    if (region.equalsIgnoreCase(prefix)) {
      myTokenType = tokenType;
      myTokenEnd = offset + prefix.length();
      return true;
    }

    return false;
  }

  /**
   * Searches for the suffix only after the prefix, so with "{*" and "*}" the text "{*}" is not a
   * complete comment; returns false when no suffix is found before end.
   */
  private boolean matches(String prefix, String suffix, int offset, int end, IElementType tokenType) {
    if (CharArrayUtil.regionMatches(myBuffer, offset, end, prefix)) {
      offset += prefix.length();
      final char firstCharInSuffix = suffix.charAt(0);
      while (offset < end) {
        final char c = myBuffer.charAt(offset);
        if (c == firstCharInSuffix && CharArrayUtil.regionMatches(myBuffer, offset, end, suffix)) {
          myTokenType = tokenType;
          myTokenEnd = offset + suffix.length();
          return true;
        }
        offset++;
      }
    }
    return false;
  }

  /**
   * Only with the "{" delimiter and whitespace disallowed: a "{" or "{/" followed by whitespace is
   * not a tag start, so text such as "{ color: red }" stays template text.
   */
  private boolean isValidStarDelimiterAt(int offset) {
    if ("{".equals(myStartDelimiter) && !myAllowWhiteSpaces) {

      int nextOffset = offset + 1;
      if (nextOffset < myBuffer.length()) {
        char next = myBuffer.charAt(nextOffset);
        if (Character.isWhitespace(next)) {
          return false;
        }
        if (next == '/') {
          nextOffset++;
          if (nextOffset < myBuffer.length()) {
            next = myBuffer.charAt(nextOffset);
            if(Character.isWhitespace(next)) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Built once in the constructor from the configured delimiters and used only for Smarty comment
   * matching in YYINITIAL_STATE.
   */
  private final String myCommentStart;
  private final String myCommentEnd;
}
