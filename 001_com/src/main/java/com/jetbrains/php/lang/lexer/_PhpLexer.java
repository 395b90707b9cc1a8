/*
 * Splits a range of a character buffer into PHP tokens, one token per advance(), by dispatching on
 * the current state to a scanner for that context. Each scanner reads ahead from myTokenStart,
 * fixes the token's end through token() and returns its type. States nest through sManager, which
 * pushes the current state on enterState and pops it on exitState, calling back yybegin/yystate so
 * that myState is the only record of the current state. Fields carry context between calls: the
 * open heredoc label, a pending heredoc end, the last significant token and the halt flag. reset()
 * must run before the first advance().
 */
package com.jetbrains.php.lang.lexer;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.lexer.managers.StatesManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The PHP scanner that PhpLexer drives: inline HTML outside the open tags, PHP code, strings with
 * interpolation, heredocs and nowdocs, comments and doc comments, casts, keywords and operators.
 * States nest through sManager: a string's interpolated expression or a brace enters a state and its end
 * leaves it.
 */
public class _PhpLexer implements FlexLexer, PhpTokenTypes {
  public static final int YYINITIAL = 0;
  /**
   * ST_PHP has no case of its own in lexInState; it reaches lexPhp through the default branch, as
   * does any value not listed there.
   */
  public static final int ST_PHP = 2;
  public static final int ST_BACKQUOTE = 4;
  public static final int ST_DOUBLE_QUOTES = 6;
  public static final int ST_HEREDOC = 8;
  public static final int ST_NOWDOC = 10;
  public static final int ST_VAR_OFFSET = 12;
  public static final int ST_DOLLAR_CURLY = 14;
  public static final int ST_SINGLE_QUOTES = 16;
  public static final int ST_LOOKING_FOR_PROPERTY = 24;

  /**
   * Looked up by lexLabel with the word lowercased under Locale.ROOT, so an entry matches only if
   * its key is lowercase.
   */
  private static final Map<String, IElementType> KEYWORDS = new HashMap<>();
  private static final Map<String, IElementType> CASTS = new HashMap<>();
  /**
   * lexPhp tries these in order and takes the first prefix match, so a longer operator must come
   * before any operator that is its prefix: "<=>" before "<=" before "<", and "**=" before "**"
   * before "*".
   */
  private static final String[] OPERATORS = {
    "<=>", "**=", "...", "<<=", ">>=", "===", "!==", "??=",
    "->", "=>", "::", "++", "--", "+=", "-=", "*=", "/=", ".=", "%=", "&=", "|=", "^=", "<<", ">>", "==", "!=", "<>",
    "<=", ">=", "&&", "||", "??", "**",
    "=", "+", "-", "*", "/", "%", ".", "&", "|", "^", "~", "!", "<", ">", "?", ":", ";", ",", "@", "(", ")", "[", "]"};
  private static final Map<String, IElementType> OPERATOR_TYPES = new HashMap<>();

  static {
    // Keys come from each keyword type's toString(); the word operators "and", "or" and "xor" are
    // added by hand because they map to operator types.
    for (IElementType keyword : tsKEYWORDS.getTypes()) KEYWORDS.put(keyword.toString(), keyword);
    KEYWORDS.put("and", opLIT_AND);
    KEYWORDS.put("or", opLIT_OR);
    KEYWORDS.put("xor", opLIT_XOR);
    CASTS.put("int", opINTEGER_CAST);
    CASTS.put("integer", opINTEGER_CAST);
    CASTS.put("bool", opBOOLEAN_CAST);
    CASTS.put("boolean", opBOOLEAN_CAST);
    CASTS.put("float", opFLOAT_CAST);
    CASTS.put("double", opFLOAT_CAST);
    CASTS.put("real", opFLOAT_CAST);
    CASTS.put("string", opSTRING_CAST);
    CASTS.put("binary", opSTRING_CAST);
    CASTS.put("array", opARRAY_CAST);
    CASTS.put("object", opOBJECT_CAST);
    CASTS.put("unset", opUNSET_CAST);
    // Paired with OPERATORS by index, so both arrays must keep the same length and order; "!=" and
    // "<>" both map to opNOT_EQUAL, which is why it appears twice.
    IElementType[] types = {
      opSPACESHIP, opEXP_ASGN, opVARIADIC, opSHIFT_LEFT_ASGN, opSHIFT_RIGHT_ASGN, opIDENTICAL, opNOT_IDENTICAL, opCOALESCE_ASGN,
      ARROW, opHASH_ARRAY, SCOPE_RESOLUTION, opINCREMENT, opDECREMENT, opPLUS_ASGN, opMINUS_ASGN, opMUL_ASGN, opDIV_ASGN,
      opCONCAT_ASGN, opREM_ASGN, opBIT_AND_ASGN, opBIT_OR_ASGN, opBIT_XOR_ASGN, opSHIFT_LEFT, opSHIFT_RIGHT, opEQUAL, opNOT_EQUAL,
      opNOT_EQUAL, opLESS_OR_EQUAL, opGREATER_OR_EQUAL, opAND, opOR, opCOALESCE, opEXP,
      opASGN, opPLUS, opMINUS, opMUL, opDIV, opREM, opCONCAT, opBIT_AND, opBIT_OR, opBIT_XOR, opBIT_NOT, opNOT, opLESS, opGREATER,
      opQUEST, opCOLON, opSEMICOLON, opCOMMA, opSILENCE, chLPAREN, chRPAREN, chLBRACKET, chRBRACKET};
    for (int i = 0; i < OPERATORS.length; i++) OPERATOR_TYPES.put(OPERATORS[i], types[i]);
  }

  /**
   * Built with this lexer, so every enterState, exitState or reset on it changes myState through
   * yybegin.
   */
  public final StatesManager sManager = new StatesManager(this);
  /**
   * Read only in reset, where it turns a start in YYINITIAL into a start in ST_PHP.
   */
  private final boolean myStartInPhp;
  private CharSequence myBuffer = "";
  private int myTokenStart;
  private int myTokenEnd;
  private int myBufferEnd;
  private int myState;
  /**
   * Label of the open heredoc or nowdoc; null when none is open, and isHeredocEndAt then always
   * answers false.
   */
  private String myHeredocLabel;
  /**
   * Set after lexHeredocEnd returns the closing label's indentation, so that the next call returns
   * the label itself even though it no longer starts a line.
   */
  private boolean myAtHeredocEnd;
  /**
   * Type of the last token that was neither whitespace nor a comment, read by the halt check and
   * by isMemberNamePosition.
   */
  private IElementType myLastSignificant;
  /**
   * Set once the identifier "__halt_compiler" is seen in any letter case; only reset clears it.
   */
  private boolean myHalted;

  /** @param startInPhp whether text starts as PHP code (a code fragment) rather than as inline HTML */
  public _PhpLexer(boolean startInPhp) {
    myStartInPhp = startInPhp;
  }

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

  private String getTokenText() {
    return myBuffer.subSequence(myTokenStart, myTokenEnd).toString();
  }

  @Override
  public void reset(CharSequence buf, int start, int end, int initialState) {
    myBuffer = buf;
    myTokenStart = myTokenEnd = start;
    myBufferEnd = end;
    myHeredocLabel = null;
    myAtHeredocEnd = false;
    myLastSignificant = null;
    myHalted = false;
    // The nesting stack is cleared, so a restart inside a nested state has nothing to return to,
    // and exitState then leaves the state as it is.
    sManager.reset(initialState == YYINITIAL && myStartInPhp ? ST_PHP : initialState);
  }

  @Override
  public IElementType advance() {
    // Each token starts where the previous one ended; a null result marks the end of the range.
    myTokenStart = myTokenEnd;
    if (myTokenStart >= myBufferEnd) return null;
    // For "__halt_compiler();" the tokens are the identifier, "(", ")" and ";", and the next call
    // returns everything up to the buffer end as one HTML token.
    if (myHalted && (myLastSignificant == opSEMICOLON || myLastSignificant == PHP_CLOSING_TAG)) {
      // the data after "__halt_compiler();" is not PHP
      return token(myBufferEnd, HTML);
    }
    IElementType type = lexInState();
    if (type == IDENTIFIER && "__halt_compiler".equalsIgnoreCase(getTokenText())) myHalted = true;
    // Updated after the scanner runs, so the scanner still sees the token before this one in
    // myLastSignificant.
    if (type != WHITE_SPACE && !COMMENTS.contains(type)) myLastSignificant = type;
    return type;
  }

  private IElementType lexInState() {
    // The scanners for ST_VAR_OFFSET and ST_LOOKING_FOR_PROPERTY may leave their state and call
    // back here to lex the same position in the outer state.
    switch (myState) {
      case YYINITIAL:
        return lexHtml();
      case ST_DOUBLE_QUOTES:
      case ST_HEREDOC:
      case ST_BACKQUOTE:
        return lexInterpolated();
      case ST_NOWDOC:
        return lexNowdoc();
      case ST_SINGLE_QUOTES:
        return lexSingleQuotedContent();
      case ST_VAR_OFFSET:
        return lexVarOffset();
      case ST_DOLLAR_CURLY:
        return lexDollarCurly();
      case ST_LOOKING_FOR_PROPERTY:
        return lexProperty();
      default:
        return lexPhp();
    }
  }

  private char at(int i) {
    // Past the range this returns 0, which no character test here accepts, so lookaheads such as
    // at(i + 1) need no bounds check.
    return i < myBufferEnd ? myBuffer.charAt(i) : 0;
  }

  /**
   * With ignoreCase only the buffer character is lowercased, so s must be given in lowercase:
   * "<?PHP" matches "php".
   */
  private boolean startsWith(int i, String s, boolean ignoreCase) {
    if (i + s.length() > myBufferEnd) return false;
    for (int k = 0; k < s.length(); k++) {
      char c = myBuffer.charAt(i + k);
      if (ignoreCase ? Character.toLowerCase(c) != s.charAt(k) : c != s.charAt(k)) return false;
    }
    return true;
  }

  private static boolean isLabelStart(char c) {
    // Every character from 0x80 up counts as a label character, so names may hold non-ASCII
    // letters.
    return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c >= 0x80;
  }

  private static boolean isLabelPart(char c) {
    return isLabelStart(c) || c >= '0' && c <= '9';
  }

  private static boolean isWhitespace(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == 0x0B;
  }

  private int labelEnd(int i) {
    while (i < myBufferEnd && isLabelPart(myBuffer.charAt(i))) i++;
    return i;
  }

  private IElementType token(int end, IElementType type) {
    // Clamping lets scanners overshoot the range end, for example when a backslash is the last
    // character and the scan skips two.
    myTokenEnd = Math.min(end, myBufferEnd);
    return type;
  }

  // inline HTML up to the next open tag, or the tag itself
  private IElementType lexHtml() {
    for (int i = myTokenStart; i < myBufferEnd; i++) {
      if (at(i) != '<' || at(i + 1) != '?') continue;
      // "<?php" opens only when the next character cannot continue a name, so "<?phpx" and "<?xml"
      // stay HTML, while "<?=" and "<?" followed by whitespace or the range end also open.
      boolean php = startsWith(i + 2, "php", true) && !isLabelPart(at(i + 5));
      boolean echo = at(i + 2) == '=';
      boolean shortTag = isWhitespace(at(i + 2)) || i + 2 >= myBufferEnd;
      if (!php && !echo && !shortTag) continue;
      // The HTML before a tag is returned first, and the next call, starting at the "<", returns
      // the tag.
      if (i > myTokenStart) return token(i, HTML);
      // Every open tag starts PHP with an empty nesting stack; the tag is 3 characters for "<?=",
      // 5 for "<?php" and 2 for "<?".
      sManager.reset(ST_PHP);
      return echo ? token(i + 3, PHP_ECHO_OPENING_TAG) : token(i + (php ? 5 : 2), PHP_OPENING_TAG);
    }
    return token(myBufferEnd, HTML);
  }

  private IElementType lexPhp() {
    int s = myTokenStart;
    char c = at(s);
    if (isWhitespace(c)) {
      int i = s;
      while (i < myBufferEnd && isWhitespace(at(i))) i++;
      return token(i, WHITE_SPACE);
    }
    // Checked before the operators so that "?>" is not split into "?" and ">"; one following
    // "\r\n" or "\n" becomes part of the closing tag, and the reset to YYINITIAL drops any open
    // nesting.
    if (c == '?' && at(s + 1) == '>') {
      int end = s + 2;
      if (at(end) == '\r' && at(end + 1) == '\n') end += 2;
      else if (at(end) == '\n') end++;
      sManager.reset(YYINITIAL);
      return token(end, PHP_CLOSING_TAG);
    }
    // Must come before the comment check, which would otherwise take "#[" as the start of a line
    // comment.
    if (c == '#' && at(s + 1) == '[') return token(s + 2, ATTRIBUTE_START);
    if (c == '#' || c == '/' && at(s + 1) == '/') return lexLineComment(s);
    if (c == '/' && at(s + 1) == '*') return lexBlockComment(s);
    if (c == '$') {
      return isLabelStart(at(s + 1)) ? token(labelEnd(s + 1), VARIABLE) : token(s + 1, DOLLAR);
    }
    // ".5" is lexed as a number, while "." followed by anything but a digit falls through to the
    // operators.
    if (c >= '0' && c <= '9' || c == '.' && at(s + 1) >= '0' && at(s + 1) <= '9') return lexNumber(s);
    if (isLabelStart(c)) return lexLabel(s);
    if (c == '\\') return token(s + 1, NAMESPACE_RESOLUTION);
    if (c == '\'') return lexSingleQuoted(s);
    if (c == '"') return lexDoubleQuoted(s);
    if (c == '`') {
      sManager.enterState(ST_BACKQUOTE);
      return token(s + 1, chLBACKQUOTE);
    }
    // When lexHeredocStart rejects the text, "<<<" falls through to the operators as "<<" followed
    // by "<".
    if (c == '<' && startsWith(s, "<<<", false)) {
      IElementType heredoc = lexHeredocStart(s);
      if (heredoc != null) return heredoc;
    }
    // "(int)" becomes one cast token; when lexCast answers null, "(" is lexed as an operator.
    if (c == '(') {
      IElementType cast = lexCast(s);
      if (cast != null) return cast;
    }
    // The pushed state is the one to return to: inside "{$x}" in a double-quoted string, the "}"
    // pops back to ST_DOUBLE_QUOTES. A "}" with nothing pushed leaves the state unchanged.
    if (c == '{') {
      sManager.enterState(ST_PHP);
      return token(s + 1, chLBRACE);
    }
    if (c == '}') {
      sManager.exitState();
      return token(s + 1, chRBRACE);
    }
    // Only "?" is emitted, so the next call returns "->" as its own ARROW token.
    if (c == '?' && at(s + 1) == '-' && at(s + 2) == '>') return token(s + 1, opQUEST);
    for (String operator : OPERATORS) {
      if (startsWith(s, operator, false)) return token(s + operator.length(), OPERATOR_TYPES.get(operator));
    }
    // Any other character becomes a one-character BAD_CHARACTER token, so scanning always moves
    // forward.
    return token(s + 1, BAD_CHARACTER);
  }

  private IElementType lexLineComment(int s) {
    int i = s;
    while (i < myBufferEnd && at(i) != '\n' && at(i) != '\r' && !(at(i) == '?' && at(i + 1) == '>')) i++;
    return token(i, LINE_COMMENT);
  }

  private IElementType lexBlockComment(int s) {
    int i = s + 2;
    while (i < myBufferEnd && !(at(i) == '*' && at(i + 1) == '/')) i++;
    int end = Math.min(i + 2, myBufferEnd);
    boolean doc = at(s + 2) == '*' && isWhitespace(at(s + 3));
    return token(end, doc ? PhpDocElementTypes.DOC_COMMENT : C_STYLE_COMMENT);
  }

  private IElementType lexNumber(int s) {
    char c = at(s);
    char next = Character.toLowerCase(at(s + 1));
    // The prefix letter is matched in any case and alone decides the type; the run after it takes
    // hex digits and underscores.
    if (c == '0' && (next == 'x' || next == 'b' || next == 'o')) {
      int i = s + 2;
      while (i < myBufferEnd && (Character.digit(at(i), 16) >= 0 || at(i) == '_')) i++;
      return token(i, next == 'x' ? HEX_INTEGER : next == 'b' ? BINARY_INTEGER : OCTAL_INTEGER);
    }
    int i = digits(s);
    boolean isFloat = false;
    // "1..." stays the integer 1, so "..." can be lexed as the variadic operator.
    if (at(i) == '.' && at(i + 1) != '.') {
      isFloat = true;
      i = digits(i + 1);
    }
    // An exponent counts only when a digit follows it: "1e+5" is a float, while in "1e" the "e" is
    // left as the start of an identifier.
    if ((at(i) == 'e' || at(i) == 'E')) {
      int e = i + 1;
      if (at(e) == '+' || at(e) == '-') e++;
      if (at(e) >= '0' && at(e) <= '9') {
        isFloat = true;
        i = digits(e);
      }
    }
    if (isFloat) return token(i, FLOAT_LITERAL);
    // A leading zero with more digits makes an octal: "017" is octal, and "0" alone is decimal.
    return token(i, c == '0' && i - s > 1 ? OCTAL_INTEGER : DECIMAL_INTEGER);
  }

  private int digits(int i) {
    while (i < myBufferEnd && (at(i) >= '0' && at(i) <= '9' || at(i) == '_')) i++;
    return i;
  }

  private int skipSpaces(int i) {
    while (i < myBufferEnd && isWhitespace(at(i))) i++;
    return i;
  }

  private IElementType lexLabel(int s) {
    int end = labelEnd(s);
    String word = myBuffer.subSequence(s, end).toString().toLowerCase(Locale.ROOT);
    IElementType keyword = KEYWORDS.get(word);
    // Keywords are matched in any case, so "FUNCTION" is a keyword unless it stands where a member
    // name is expected.
    if (keyword == null || isMemberNamePosition(word)) return token(end, IDENTIFIER);
    if (keyword == kwGET || keyword == kwSET) return token(end, IDENTIFIER);
    // "enum" is a keyword only when whitespace and then a name other than "extends" or
    // "implements" follow it: "enum Suit" is a keyword, but "enum(" and "enum extends" give
    // identifiers.
    if (keyword == kwENUM) {
      int next = skipSpaces(end);
      String following = myBuffer.subSequence(next, labelEnd(next)).toString().toLowerCase(Locale.ROOT);
      if (next == end || following.isEmpty() || following.equals("extends") || following.equals("implements")) {
        return token(end, IDENTIFIER);
      }
    }
    return token(end, keyword);
  }

  /** A name after "->", "::" (but "::class"), "function", "const" or "\" is a member or namespace name, not a keyword. */
  private boolean isMemberNamePosition(String word) {
    IElementType last = myLastSignificant;
    // After "::" every word is a member name except "class", so in "A::class" that word is still
    // looked up as a keyword.
    if (last == SCOPE_RESOLUTION) return !word.equals("class");
    return last == ARROW || last == kwFUNCTION || last == kwCONST || last == NAMESPACE_RESOLUTION;
  }

  private IElementType lexCast(int s) {
    // Only spaces and tabs may pad the name inside the parentheses: "( int )" is a cast, while a
    // line break inside or a missing ")" gives null.
    int i = s + 1;
    while (at(i) == ' ' || at(i) == '\t') i++;
    int wordEnd = labelEnd(i);
    IElementType cast = CASTS.get(myBuffer.subSequence(i, wordEnd).toString().toLowerCase(Locale.ROOT));
    if (cast == null) return null;
    i = wordEnd;
    while (at(i) == ' ' || at(i) == '\t') i++;
    return at(i) == ')' ? token(i + 1, cast) : null;
  }

  private IElementType lexSingleQuoted(int s) {
    sManager.enterState(ST_SINGLE_QUOTES);
    return token(s + 1, chLSINGLE_QUOTE);
  }

  // the inside of '...': its text up to the closing quote, then the quote
  private IElementType lexSingleQuotedContent() {
    int s = myTokenStart;
    // An empty string '' yields just the two quote tokens.
    if (at(s) == '\'') {
      sManager.exitState();
      return token(s + 1, chRSINGLE_QUOTE);
    }
    int i = s;
    while (i < myBufferEnd && at(i) != '\'') i += at(i) == '\\' ? 2 : 1;
    return token(i, STRING_LITERAL_SINGLE_QUOTE);
  }

  private IElementType lexDoubleQuoted(int s) {
    sManager.enterState(ST_DOUBLE_QUOTES);
    return token(s + 1, chLDOUBLE_QUOTE);
  }

  private boolean startsInterpolation(int i) {
    char c = at(i);
    // Interpolation starts at "$name", "${" or "{$"; a "$" before a digit is plain text.
    return c == '$' && (isLabelStart(at(i + 1)) || at(i + 1) == '{') || c == '{' && at(i + 1) == '$';
  }

  private IElementType lexHeredocStart(int s) {
    int i = s + 3;
    while (at(i) == ' ' || at(i) == '\t') i++;
    // A quote of 0 means none; a single-quoted label opens a nowdoc, and a double-quoted or bare
    // one a heredoc.
    char quote = at(i) == '\'' || at(i) == '"' ? at(i) : 0;
    if (quote != 0) i++;
    if (!isLabelStart(at(i))) return null;
    int labelEnd = labelEnd(i);
    String label = myBuffer.subSequence(i, labelEnd).toString();
    i = labelEnd;
    if (quote != 0) {
      if (at(i) != quote) return null;
      i++;
    }
    // blanks after the label are kept in the start, as while the label is typed (completion puts "label " there)
    while (at(i) == ' ' || at(i) == '\t') i++;
    if (at(i) == '\r' && at(i + 1) == '\n') i += 2;
    else if (at(i) == '\n' || at(i) == '\r') i++;
    else if (i < myBufferEnd) return null;
    myHeredocLabel = label;
    // The line break after the label belongs to HEREDOC_START, so the contents start on the next
    // line.
    sManager.enterState(quote == '\'' ? ST_NOWDOC : ST_HEREDOC);
    return token(i, HEREDOC_START);
  }

  /** Whether the heredoc's closing label (after optional indentation) starts the line at i. */
  private boolean isHeredocEndAt(int i) {
    // The label ends the heredoc only at the start of a line, after optional spaces and tabs, and
    // is compared case-sensitively: "EOT;" ends it, "EOTX" does not.
    if (myHeredocLabel == null || i > 0 && !(at(i - 1) == '\n' || at(i - 1) == '\r')) return false;
    int q = i;
    while (at(q) == ' ' || at(q) == '\t') q++;
    return startsWith(q, myHeredocLabel, false) && !isLabelPart(at(q + myHeredocLabel.length()));
  }

  /** The closing label of a heredoc or nowdoc, its indentation first as whitespace. */
  private IElementType lexHeredocEnd(int s) {
    // The label is split from its indentation over two calls; the flag is what brings the second
    // call here, since after the blanks isHeredocEndAt(s) fails because the previous character is
    // not a line break.
    if (!myAtHeredocEnd) {
      int q = s;
      while (at(q) == ' ' || at(q) == '\t') q++;
      if (q > s) {
        myAtHeredocEnd = true;
        return token(q, WHITE_SPACE);
      }
    }
    myAtHeredocEnd = false;
    // Only the label itself is taken, so a following ";" is lexed in the state that exitState
    // restores.
    int end = s + myHeredocLabel.length();
    myHeredocLabel = null;
    sManager.exitState();
    return token(end, HEREDOC_END);
  }

  private IElementType lexNowdoc() {
    int s = myTokenStart;
    if (myAtHeredocEnd || isHeredocEndAt(s)) return lexHeredocEnd(s);
    int i = s;
    while (i < myBufferEnd) {
      i++;
      // The contents include the last line break before the closing label, which is then found at
      // the start of the next token.
      if ((at(i - 1) == '\n' || at(i - 1) == '\r') && isHeredocEndAt(i)) break;
    }
    return token(i, HEREDOC_CONTENTS);
  }

  // the inside of "...", `...` and heredocs: text pieces and the variables and expressions put in them
  private IElementType lexInterpolated() {
    int s = myTokenStart;
    char c = at(s);
    // The check runs before the variable cases, so a closing label is never read as text or a
    // variable.
    if (myState == ST_HEREDOC && (myAtHeredocEnd || isHeredocEndAt(s))) return lexHeredocEnd(s);
    if (myState == ST_DOUBLE_QUOTES && c == '"') {
      sManager.exitState();
      return token(s + 1, chRDOUBLE_QUOTE);
    }
    if (myState == ST_BACKQUOTE && c == '`') {
      sManager.exitState();
      return token(s + 1, chRBACKQUOTE);
    }
    if (c == '$' && isLabelStart(at(s + 1))) {
      int end = labelEnd(s + 1);
      // "$a[" enters the offset state and "$a->b" or "$a?->b" the property state; a plain "$a"
      // stays in the string state.
      if (at(end) == '[') {
        sManager.enterState(ST_VAR_OFFSET);
      }
      else if ((startsWith(end, "->", false) && isLabelStart(at(end + 2))) || (startsWith(end, "?->", false) && isLabelStart(at(end + 3)))) {
        sManager.enterState(ST_LOOKING_FOR_PROPERTY);
      }
      return token(end, VARIABLE);
    }
    if (c == '$' && at(s + 1) == '{') {
      sManager.enterState(ST_DOLLAR_CURLY);
      return token(s + 2, DOLLAR_LBRACE);
    }
    // Only "{" is taken and ST_PHP is pushed, so "$x" is lexed as PHP code and the matching "}"
    // pops back into the string.
    if (c == '{' && at(s + 1) == '$') {
      sManager.enterState(ST_PHP);
      return token(s + 1, chLBRACE);
    }
    int i = s;
    while (i < myBufferEnd) {
      char ch = at(i);
      // A backslash and the next character are skipped together, so "\"" and "\$" neither end the
      // string nor start an interpolation.
      if (ch == '\\') {
        i += 2;
        continue;
      }
      // Skipped at the first character because the interpolations that start there were handled
      // above.
      if (i > s && startsInterpolation(i)) break;
      if (myState == ST_DOUBLE_QUOTES && ch == '"' || myState == ST_BACKQUOTE && ch == '`') break;
      i++;
      if (myState == ST_HEREDOC && (ch == '\n' || ch == '\r') && isHeredocEndAt(i)) break;
    }
    IElementType type = myState == ST_HEREDOC ? HEREDOC_CONTENTS : myState == ST_BACKQUOTE ? EXEC_COMMAND : STRING_LITERAL;
    // The token is at least one character long, so every call makes progress.
    return token(Math.max(i, s + 1), type);
  }

  // "$a[key]" in a string
  private IElementType lexVarOffset() {
    int s = myTokenStart;
    char c = at(s);
    if (c == '[') return token(s + 1, chLBRACKET);
    if (c == ']') {
      sManager.exitState();
      return token(s + 1, chRBRACKET);
    }
    if (c == '$' && isLabelStart(at(s + 1))) return token(labelEnd(s + 1), VARIABLE);
    if (c >= '0' && c <= '9') return lexNumber(s);
    if (c == '-') return token(s + 1, opMINUS);
    if (isLabelStart(c)) return token(labelEnd(s), IDENTIFIER);
    // Any other character, such as a space in "$a[ x]", ends the offset without "]" and is lexed
    // again in the string state.
    sManager.exitState();
    return lexInState();
  }

  // "${name}" or "${expression}" in a string
  private IElementType lexDollarCurly() {
    int s = myTokenStart;
    // toState replaces ST_DOLLAR_CURLY without pushing, so the "}" that closes "${...}" pops back
    // to the string state pushed before it.
    sManager.toState(ST_PHP);
    if (isLabelStart(at(s))) {
      int end = labelEnd(s);
      // In "${a}" or "${a[0]}" the name becomes VARIABLE_NAME; any other content is lexed as a PHP
      // expression.
      if (at(end) == '[' || at(end) == '}') return token(end, VARIABLE_NAME);
    }
    return lexPhp();
  }

  // "$a->b" in a string
  private IElementType lexProperty() {
    int s = myTokenStart;
    if (startsWith(s, "->", false)) return token(s + 2, ARROW);
    // "?->" takes two calls here: "?" first, then "->" as ARROW.
    if (startsWith(s, "?->", false)) return token(s + 1, opQUEST);
    // The state is left before the name, so only one property is taken: in "$a->b->c" the "->c" is
    // string text.
    sManager.exitState();
    if (isLabelStart(at(s))) return token(labelEnd(s), IDENTIFIER);
    return lexInState();
  }
}
