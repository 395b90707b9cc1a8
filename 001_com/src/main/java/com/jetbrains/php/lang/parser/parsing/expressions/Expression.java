/*
 * Works as recursive descent over a precedence ladder. parse enters parseLevel at the lowest
 * level, and each level calls the next tighter one. The ternary, instanceof and unary levels are
 * handled by their own methods, and left-associative binary levels are built by closing a marker
 * and calling precede on it. Below the unary level, parsePostfix chains member accesses, indexes
 * and calls onto a primary expression and then takes an increment, decrement or assignment. A
 * missing expression is reported only where the caller wraps the call in expect, so optional
 * places such as a bare yield stay silent.
 */
package com.jetbrains.php.lang.parser.parsing.expressions;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Attributes;
import com.jetbrains.php.lang.parser.parsing.Names;
import com.jetbrains.php.lang.parser.parsing.Statement;
import com.jetbrains.php.lang.parser.parsing.TypeDeclaration;
import com.jetbrains.php.lang.parser.parsing.classes.ClassDeclaration;
import com.jetbrains.php.lang.parser.parsing.functions.ParameterList;

/**
 * PHP expressions, by precedence from "or" (lowest) to the unary operators and the primary expressions with
 * their member accesses, calls and indexes. An assignment is parsed where its target ends, so that
 * "!$a = f()" assigns as PHP reads it. Each parse returns the type of the node it built, or EMPTY_INPUT
 * where no expression starts.
 */
public final class Expression implements PhpTokenTypes {
  /**
   * Level numbers index LEVEL_OPERATORS and LEVEL_TYPES, and a larger number binds tighter. Levels
   * 3, 16 and 17 go to parseTernary, parseInstanceof and parseUnary. Level 4 is parsed
   * right-associatively.
   */
  private static final int L_LIT_OR = 0;
  private static final int L_TERNARY = 3;
  private static final int L_COALESCE = 4;
  private static final int L_INSTANCEOF = 16;
  private static final int L_UNARY = 17;
  /**
   * Entry i holds the operators of level i. Entries 0 to 2 are the word operators, and entry 3 is
   * null because the ternary has its own method. For example, '.' at 12 binds looser than '+' at
   * 14, so 'a . b + c' parses as 'a . (b + c)'.
   */
  private static final TokenSet[] LEVEL_OPERATORS = {
    TokenSet.create(opLIT_OR), TokenSet.create(opLIT_XOR), TokenSet.create(opLIT_AND), null, TokenSet.create(opCOALESCE),
    TokenSet.create(opOR), TokenSet.create(opAND), TokenSet.create(opBIT_OR), TokenSet.create(opBIT_XOR), TokenSet.create(opBIT_AND),
    TokenSet.orSet(tsCOMPARE_EQUALITY_OPS, TokenSet.create(opSPACESHIP)),
    TokenSet.create(opLESS, opLESS_OR_EQUAL, opGREATER, opGREATER_OR_EQUAL), TokenSet.create(opCONCAT), tsSHIFT_OPS,
    TokenSet.create(opPLUS, opMINUS), TokenSet.create(opMUL, opDIV, opREM)};
  /**
   * Gives the node type for each level, parallel to LEVEL_OPERATORS. The three word operators
   * share one type, as do '||' and '&&', and so do the three bitwise levels.
   */
  private static final IElementType[] LEVEL_TYPES = {
    PhpElementTypes.LITERAL_LOGICAL_EXPRESSION, PhpElementTypes.LITERAL_LOGICAL_EXPRESSION, PhpElementTypes.LITERAL_LOGICAL_EXPRESSION,
    null, PhpElementTypes.COALESCE_EXPRESSION, PhpElementTypes.LOGICAL_EXPRESSION, PhpElementTypes.LOGICAL_EXPRESSION,
    PhpElementTypes.BIT_EXPRESSION, PhpElementTypes.BIT_EXPRESSION, PhpElementTypes.BIT_EXPRESSION, PhpElementTypes.EQUALITY_EXPRESSION,
    PhpElementTypes.RELATIONAL_EXPRESSION, PhpElementTypes.CONCATENATION_EXPRESSION, PhpElementTypes.SHIFT_EXPRESSION,
    PhpElementTypes.ADDITIVE_EXPRESSION, PhpElementTypes.MULTIPLICATIVE_EXPRESSION};
  /**
   * Lists the results that may take an assignment. kwLIST is a token type, not a node type:
   * parsePrimary returns it for 'list(...)', which builds no node of its own.
   */
  private static final TokenSet ASSIGNABLE = TokenSet.create(PhpElementTypes.VARIABLE, PhpElementTypes.ARRAY_ACCESS_EXPRESSION,
    PhpElementTypes.FIELD_REFERENCE, PhpElementTypes.ARRAY_CREATION_EXPRESSION, kwLIST);
  private static final TokenSet INCLUDES = TokenSet.create(kwINCLUDE, kwINCLUDE_ONCE, kwREQUIRE, kwREQUIRE_ONCE);
  /**
   * Lists the tokens inside a string, heredoc or shell command that carry only text. parseString
   * consumes them without building nodes.
   */
  private static final TokenSet STRING_PIECES = TokenSet.create(STRING_LITERAL, STRING_LITERAL_SINGLE_QUOTE, HEREDOC_CONTENTS,
    EXEC_COMMAND, ESCAPE_SEQUENCE, STRING_NEW_LINE);

  private Expression() {
  }

  public static IElementType parse(PhpPsiBuilder builder) {
    return parseLevel(builder, L_LIT_OR);
  }

  /** An expression that is not an "and"/"or"/"xor" (the right side of an assignment, an argument). */
  public static IElementType parseAssignmentLevel(PhpPsiBuilder builder) {
    return parseLevel(builder, L_TERNARY);
  }

  private static IElementType expect(PhpPsiBuilder builder, IElementType parsed) {
    if (parsed == PhpElementTypes.EMPTY_INPUT) builder.error(PhpParserErrors.expected("Expression"));
    return parsed;
  }

  /**
   * Every other level first parses its left operand one level tighter, then loops over its own
   * operators. After each operator the marker is closed, and precede opens a new one before it, so
   * '1 - 2 - 3' becomes ((1 - 2) - 3).
   */
  private static IElementType parseLevel(PhpPsiBuilder builder, int level) {
    if (level == L_TERNARY) return parseTernary(builder);
    if (level == L_INSTANCEOF) return parseInstanceof(builder);
    if (level == L_UNARY) return parseUnary(builder);
    PsiBuilder.Marker marker = builder.mark();
    IElementType result = parseLevel(builder, level + 1);
    // With no operand at all, nothing is reported here, and the caller decides through expect.
    if (result == PhpElementTypes.EMPTY_INPUT) {
      marker.drop();
      return result;
    }
    // '??' recurses into its own level instead of looping, which makes it right-associative: 'a ??
    // b ?? c' is a ?? (b ?? c).
    if (level == L_COALESCE) {
      if (builder.compareAndEat(opCOALESCE)) {
        expect(builder, parseLevel(builder, L_COALESCE));
        marker.done(PhpElementTypes.COALESCE_EXPRESSION);
        return PhpElementTypes.COALESCE_EXPRESSION;
      }
      marker.drop();
      return result;
    }
    while (builder.compare(LEVEL_OPERATORS[level])) {
      builder.advanceLexer();
      expect(builder, parseLevel(builder, level + 1));
      marker.done(LEVEL_TYPES[level]);
      result = LEVEL_TYPES[level];
      marker = marker.precede();
    }
    // What is left here is the last marker opened by precede, or the first marker if no operator
    // followed. It is empty and is dropped.
    marker.drop();
    return result;
  }

  /** "a ? b : c ? d : e" nests the second ternary in the first one's false branch. */
  private static IElementType parseTernary(PhpPsiBuilder builder) {
    PsiBuilder.Marker marker = builder.mark();
    IElementType result = parseLevel(builder, L_COALESCE);
    // With no condition, or no '?' after it, this is not a ternary, and the coalesce result is
    // passed up unchanged.
    if (result == PhpElementTypes.EMPTY_INPUT || !builder.compareAndEat(opQUEST)) {
      marker.drop();
      return result;
    }
    // A ':' right after '?' is the short form 'a ?: b'. Otherwise the middle part is read at
    // assignment level, so it may itself hold a ternary or an assignment.
    if (!builder.compareAndEat(opCOLON)) {
      expect(builder, parseAssignmentLevel(builder));
      builder.match(opCOLON, "':'");
    }
    expect(builder, parseTernary(builder));
    marker.done(PhpElementTypes.TERNARY_EXPRESSION);
    return PhpElementTypes.TERNARY_EXPRESSION;
  }

  private static IElementType parseInstanceof(PhpPsiBuilder builder) {
    PsiBuilder.Marker marker = builder.mark();
    IElementType result = parseUnary(builder);
    if (result == PhpElementTypes.EMPTY_INPUT) {
      marker.drop();
      return result;
    }
    // Each 'instanceof' takes a class name, 'static', or any unary expression such as '$cls', and
    // wraps everything before it. So 'a instanceof B instanceof C' nests to the left.
    while (builder.compareAndEat(kwINSTANCEOF)) {
      if (Names.isNameStart(builder) || builder.compare(kwSTATIC)) Names.parseClassReference(builder);
      else expect(builder, parseUnary(builder));
      marker.done(PhpElementTypes.INSTANCEOF_EXPRESSION);
      result = PhpElementTypes.INSTANCEOF_EXPRESSION;
      marker = marker.precede();
    }
    marker.drop();
    return result;
  }

  /**
   * unaryOperand sets how far the operand reaches. When true, only one unary operand is read, so
   * '-$a * $b' is (-$a) * $b. When false, a whole assignment-level expression is read, so 'print
   * $a . $b' prints the concatenation.
   */
  private static IElementType prefixed(PhpPsiBuilder builder, IElementType type, boolean unaryOperand) {
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();
    expect(builder, unaryOperand ? parseUnary(builder) : parseAssignmentLevel(builder));
    marker.done(type);
    return type;
  }

  private static IElementType parseUnary(PhpPsiBuilder builder) {
    IElementType token = builder.getTokenType();
    // '!' takes an instanceof-level operand, so '!$a instanceof B' negates the whole test rather
    // than $a.
    if (token == opNOT) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      expect(builder, parseInstanceof(builder));
      marker.done(PhpElementTypes.INFIX_EXPRESSION);
      return PhpElementTypes.INFIX_EXPRESSION;
    }
    if (token == opMINUS || token == opPLUS || token == opBIT_NOT) return prefixed(builder, PhpElementTypes.INFIX_EXPRESSION, true);
    if (token == opINCREMENT || token == opDECREMENT) return prefixed(builder, PhpElementTypes.INFIX_WRITE_EXPRESSION, true);
    if (tsCAST_OPS.contains(token)) return prefixed(builder, PhpElementTypes.CAST_EXPRESSION, true);
    if (token == opSILENCE) return prefixed(builder, PhpElementTypes.SILENCE_EXPRESSION, true);
    if (token == kwCLONE) return prefixed(builder, PhpElementTypes.CLONE_EXPRESSION, true);
    if (token == kwPRINT) return prefixed(builder, PhpElementTypes.PRINT_EXPRESSION, false);
    if (token == kwTHROW) return prefixed(builder, PhpElementTypes.THROW_EXPRESSION, false);
    if (INCLUDES.contains(token)) return prefixed(builder, PhpElementTypes.INCLUDE_EXPRESSION, false);
    if (token == kwYIELD) return parseYield(builder);
    PsiBuilder.Marker marker = builder.mark();
    IElementType result = parsePostfix(builder);
    // '**' is checked after the postfix operand, and its right side is read by parseUnary again.
    // This makes it right-associative and tighter than prefix minus. '2 ** 3 ** 2' is 2 ** (3 **
    // 2), and '-2 ** 2' is -(2 ** 2), since '-' reads its operand through this method.
    if (result == PhpElementTypes.EMPTY_INPUT || !builder.compareAndEat(opEXP)) {
      marker.drop();
      return result;
    }
    expect(builder, parseUnary(builder));
    marker.done(PhpElementTypes.MULTIPLICATIVE_EXPRESSION);
    return PhpElementTypes.MULTIPLICATIVE_EXPRESSION;
  }

  private static IElementType parseYield(PhpPsiBuilder builder) {
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();
    // 'from' is compared by its text, and 'yield from' requires an operand.
    if (builder.compareText("from")) {
      builder.advanceLexer();
      expect(builder, parseAssignmentLevel(builder));
    }
    else if (parseAssignmentLevel(builder) != PhpElementTypes.EMPTY_INPUT && builder.compareAndEat(opHASH_ARRAY)) {
      expect(builder, parseAssignmentLevel(builder));
    }
    marker.done(PhpElementTypes.YIELD);
    return PhpElementTypes.YIELD;
  }

  private static IElementType parsePostfix(PhpPsiBuilder builder) {
    PsiBuilder.Marker marker = builder.mark();
    // Each index, member access or call is closed around everything before it. In '$a->b()[0]' the
    // method call node sits inside the array access node.
    IElementType result = parsePrimary(builder);
    if (result == PhpElementTypes.EMPTY_INPUT) {
      marker.drop();
      return result;
    }
    while (true) {
      IElementType type = parseAccess(builder, true);
      // A '(' that does not follow a member access calls the expression itself, as in '$f()' or
      // 'f()()'. The boolean from parseArguments picks CALLABLE_FUNCTION over FUNCTION_CALL.
      if (type == null && builder.compare(chLPAREN)) {
        type = ParameterList.parseArguments(builder) ? PhpElementTypes.CALLABLE_FUNCTION : PhpElementTypes.FUNCTION_CALL;
      }
      if (type == null) break;
      marker.done(type);
      result = type;
      marker = marker.precede();
    }
    // '++' or '--' ends the expression here, so no assignment is read after a postfix operator.
    if (builder.compare(tsUNARY_POSTFIX_OPS)) {
      builder.advanceLexer();
      marker.done(PhpElementTypes.POSTFIX_EXPRESSION);
      return PhpElementTypes.POSTFIX_EXPRESSION;
    }
    // The right side is read at assignment level, so '$a = 1 and 2' is ($a = 1) and 2, and '$a =
    // $b = 1' nests to the right. A plain '=' may be followed by '&' for a reference assignment. A
    // target outside ASSIGNABLE, such as a call, leaves the operator for the caller.
    if (builder.compare(tsASGN_OPS) && ASSIGNABLE.contains(result)) {
      boolean plain = builder.compare(opASGN);
      builder.advanceLexer();
      if (plain) builder.compareAndEat(opBIT_AND);
      expect(builder, parseAssignmentLevel(builder));
      // Compound operators such as '+=' give SELF_ASSIGNMENT_EXPRESSION. A plain '=' to a list or
      // array literal gives the destructuring MULTIASSIGNMENT_EXPRESSION.
      IElementType type = !plain ? PhpElementTypes.SELF_ASSIGNMENT_EXPRESSION
                         : result == kwLIST || result == PhpElementTypes.ARRAY_CREATION_EXPRESSION
                           ? PhpElementTypes.MULTIASSIGNMENT_EXPRESSION : PhpElementTypes.ASSIGNMENT_EXPRESSION;
      marker.done(type);
      return type;
    }
    marker.drop();
    return result;
  }

  /**
   * One index, member access or static access after an expression (its node is closed by the caller), or
   * null where none follows. Calls are parsed only where allowed (not in the class name of "new").
   */
  private static IElementType parseAccess(PhpPsiBuilder builder, boolean callsAllowed) {
    // An empty index is allowed, for '$a[] = 1'. The ARRAY_INDEX node is built here, and the
    // caller closes the ARRAY_ACCESS_EXPRESSION around it.
    if (builder.compare(chLBRACKET)) {
      PsiBuilder.Marker index = builder.mark();
      builder.advanceLexer();
      if (!builder.compare(chRBRACKET)) expect(builder, parse(builder));
      builder.match(chRBRACKET, "']'");
      index.done(PhpElementTypes.ARRAY_INDEX);
      return PhpElementTypes.ARRAY_ACCESS_EXPRESSION;
    }
    // The lookahead reads '?' as the nullsafe '?->' only when an arrow follows, so a ternary '?'
    // is left alone.
    if (builder.compare(ARROW) || builder.compare(opQUEST) && builder.lookAhead(1) == ARROW) {
      builder.compareAndEat(opQUEST);
      builder.advanceLexer();
      parseMemberName(builder);
      // With callsAllowed false, as in 'new $a->b()', the '(' is not taken here and stays as the
      // constructor arguments.
      if (callsAllowed && builder.compare(chLPAREN)) {
        return ParameterList.parseArguments(builder) ? PhpElementTypes.CALLABLE_METHOD : PhpElementTypes.METHOD_REFERENCE;
      }
      return PhpElementTypes.FIELD_REFERENCE;
    }
    if (builder.compare(SCOPE_RESOLUTION)) {
      builder.advanceLexer();
      // '::$x' is a static property and '::class' is the class name; both are complete without a
      // call check.
      if (builder.compare(VARIABLE)) {
        builder.advanceLexer();
        return PhpElementTypes.FIELD_REFERENCE;
      }
      if (builder.compareAndEat(kwCLASS)) return PhpElementTypes.CLASS_CONSTANT_REFERENCE;
      if (builder.compare(chLBRACE)) {
        parseBracedName(builder);
      }
      else if (builder.compare(IDENTIFIER) || builder.compare(tsKEYWORDS)) {
        // A member name may be lexed as a keyword, as in 'A::list()', so it is remapped to
        // IDENTIFIER.
        builder.getBuilder().remapCurrentToken(IDENTIFIER);
        builder.advanceLexer();
      }
      else {
        builder.error(PhpParserErrors.expected("Member name"));
      }
      if (callsAllowed && builder.compare(chLPAREN)) {
        return ParameterList.parseArguments(builder) ? PhpElementTypes.CALLABLE_METHOD : PhpElementTypes.METHOD_REFERENCE;
      }
      // Any name after '::' that is not called is treated as a class constant.
      return PhpElementTypes.CLASS_CONSTANT_REFERENCE;
    }
    return null;
  }

  private static void parseMemberName(PhpPsiBuilder builder) {
    // After '->', a keyword-shaped name is remapped as it is after '::'. '$b' or '$$b' gives a
    // dynamic name as in '$a->$b', and '{expr}' gives a computed one. The error case consumes
    // nothing.
    if (builder.compare(IDENTIFIER) || builder.compare(tsKEYWORDS)) {
      builder.getBuilder().remapCurrentToken(IDENTIFIER);
      builder.advanceLexer();
    }
    else if (builder.compare(VARIABLE) || builder.compare(DOLLAR)) {
      parsePrimary(builder);
    }
    else if (builder.compare(chLBRACE)) {
      parseBracedName(builder);
    }
    else {
      builder.error(PhpParserErrors.expected("Member name"));
    }
  }

  private static void parseBracedName(PhpPsiBuilder builder) {
    builder.advanceLexer();
    expect(builder, parse(builder));
    builder.match(chRBRACE, "'}'");
  }

  private static IElementType done(PsiBuilder.Marker marker, IElementType type) {
    marker.done(type);
    return type;
  }

  private static IElementType parsePrimary(PhpPsiBuilder builder) {
    IElementType token = builder.getTokenType();
    if (token == VARIABLE) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      return done(marker, PhpElementTypes.VARIABLE);
    }
    // '$' starts a variable variable. '$$a' recurses into parsePrimary for the inner name,
    // '${expr}' reads a braced expression, and both close as VARIABLE.
    if (token == DOLLAR) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      if (builder.compare(chLBRACE)) parseBracedName(builder);
      else expect(builder, parsePrimary(builder));
      return done(marker, PhpElementTypes.VARIABLE);
    }
    if (tsNUMBERS.contains(token)) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      return done(marker, PhpElementTypes.NUMBER);
    }
    if (token == chLSINGLE_QUOTE) return parseString(builder, chRSINGLE_QUOTE, PhpElementTypes.STRING);
    if (token == chLDOUBLE_QUOTE) return parseString(builder, chRDOUBLE_QUOTE, PhpElementTypes.STRING);
    if (token == HEREDOC_START) return parseString(builder, HEREDOC_END, PhpElementTypes.HEREDOC);
    if (token == chLBACKQUOTE) return parseString(builder, chRBACKQUOTE, PhpElementTypes.SHELL_COMMAND);
    // The parenthesized operand is read at the lowest level, so '(a or b)' keeps its word
    // operator.
    if (token == chLPAREN) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      expect(builder, parse(builder));
      builder.match(chRPAREN, "')'");
      return done(marker, PhpElementTypes.PARENTHESIZED_EXPRESSION);
    }
    if (token == chLBRACKET) return parseArray(builder, chRBRACKET);
    // 'array' and 'list' count as literals only when '(' follows them.
    if (token == kwARRAY && builder.lookAhead(1) == chLPAREN) return parseArray(builder, chRPAREN);
    if (token == kwLIST && builder.lookAhead(1) == chLPAREN) {
      // After 'list' is consumed, the elements are parsed without a marker of their own. The token
      // type kwLIST is returned so that parsePostfix recognizes a destructuring target when '='
      // follows.
      builder.advanceLexer();
      parseArrayElements(builder, chRPAREN);
      return kwLIST;
    }
    if (token == kwISSET) return parseBuiltin(builder, PhpElementTypes.ISSET_EXPRESSION);
    if (token == kwEMPTY) return parseBuiltin(builder, PhpElementTypes.EMPTY_EXPRESSION);
    if (token == kwEVAL) return parseBuiltin(builder, PhpElementTypes.EVAL_EXPRESSION);
    if (tsEXIT.contains(token)) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      // exit and die take optional parentheses, which may be empty.
      if (builder.compareAndEat(chLPAREN)) {
        if (!builder.compare(chRPAREN)) expect(builder, parse(builder));
        builder.match(chRPAREN, "')'");
      }
      return done(marker, PhpElementTypes.EXIT_EXPRESSION);
    }
    if (token == kwNEW) return parseNew(builder);
    // 'match' is read as a match expression only when '(' follows it.
    if (token == kwMATCH && builder.lookAhead(1) == chLPAREN) return parseMatch(builder);
    // A closure starts at 'function', 'fn', an attribute, or 'static' directly before 'function'
    // or 'fn'.
    if (token == kwFUNCTION || token == kwFN || token == ATTRIBUTE_START
        || token == kwSTATIC && (builder.lookAhead(1) == kwFUNCTION || builder.lookAhead(1) == kwFN)) {
      return parseClosure(builder);
    }
    // 'static::' is a class reference, and parsePostfix then reads the '::' access after it.
    if (token == kwSTATIC && builder.lookAhead(1) == SCOPE_RESOLUTION) {
      Names.parseClassReference(builder);
      return PhpElementTypes.CLASS_REFERENCE;
    }
    if (Names.isNameStart(builder)) return parseNameExpression(builder);
    // No expression starts here, so nothing is consumed and no error is raised.
    return PhpElementTypes.EMPTY_INPUT;
  }

  /** A name: a function call, "define(...)", the class before "::" or a constant. */
  private static IElementType parseNameExpression(PhpPsiBuilder builder) {
    PsiBuilder.Marker marker = builder.mark();
    // This test runs before the name is consumed, because afterwards the builder has already moved
    // past the name's text.
    boolean isDefine = builder.compareText("define") && builder.lookAhead(1) == chLPAREN;
    Names.parseQualifiedName(builder);
    if (builder.compare(chLPAREN)) {
      boolean callable = ParameterList.parseArguments(builder);
      if (callable) return done(marker, PhpElementTypes.CALLABLE_FUNCTION);
      // The marker is closed first and then preceded, so define(...) becomes a DEFINE node whose
      // only child is the FUNCTION_CALL. The callable form gets no DEFINE wrapper.
      marker.done(PhpElementTypes.FUNCTION_CALL);
      // a define(...) is the call wrapped in a DEFINE node
      return isDefine ? done(marker.precede(), PhpElementTypes.DEFINE) : PhpElementTypes.FUNCTION_CALL;
    }
    // A name directly before '::' is a class reference, and parsePostfix then reads the access
    // after it. Any other bare name is a constant reference.
    return done(marker, builder.compare(SCOPE_RESOLUTION) ? PhpElementTypes.CLASS_REFERENCE : PhpElementTypes.CONSTANT_REF);
  }

  private static IElementType parseBuiltin(PhpPsiBuilder builder, IElementType type) {
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();
    // A ')' at the top of the loop ends the list, so empty parentheses and a trailing comma, as in
    // 'isset($a, $b,)', are accepted. Without '(', the node holds only the keyword.
    if (builder.match(chLPAREN, "'('")) {
      do {
        if (builder.compare(chRPAREN)) break;
        expect(builder, parse(builder));
      }
      while (builder.compareAndEat(opCOMMA));
      builder.match(chRPAREN, "')'");
    }
    return done(marker, type);
  }

  private static IElementType parseArray(PhpPsiBuilder builder, IElementType close) {
    PsiBuilder.Marker marker = builder.mark();
    // For 'array(', the keyword is skipped here so that parseArrayElements, which consumes the
    // opener, starts on '('.
    if (close == chRPAREN) builder.advanceLexer();
    parseArrayElements(builder, close);
    return done(marker, PhpElementTypes.ARRAY_CREATION_EXPRESSION);
  }

  /** "[" or "(" (the current token), the elements of an array (keys, values, spreads and references), the close. */
  private static void parseArrayElements(PhpPsiBuilder builder, IElementType close) {
    builder.advanceLexer();
    while (!builder.eof() && !builder.compare(close)) {
      // Commas with no element between them are skipped, so holes as in '[, $b] = $x' parse.
      if (builder.compareAndEat(opCOMMA)) continue;
      PsiBuilder.Marker element = builder.mark();
      // element becomes HASH_ARRAY_ELEMENT only if '=>' follows. first becomes the key, or, when
      // there is no key, the ARRAY_VALUE itself. A leading '...' or '&' falls inside first.
      PsiBuilder.Marker first = builder.mark();
      builder.compareAndEat(opVARIADIC);
      builder.compareAndEat(opBIT_AND);
      // If the element is not an expression, the list ends after an error, and the closing token
      // is matched below.
      if (expect(builder, parseAssignmentLevel(builder)) == PhpElementTypes.EMPTY_INPUT) {
        first.drop();
        element.drop();
        break;
      }
      if (builder.compareAndEat(opHASH_ARRAY)) {
        first.done(PhpElementTypes.ARRAY_KEY);
        PsiBuilder.Marker value = builder.mark();
        builder.compareAndEat(opBIT_AND);
        expect(builder, parseAssignmentLevel(builder));
        value.done(PhpElementTypes.ARRAY_VALUE);
        element.done(PhpElementTypes.HASH_ARRAY_ELEMENT);
      }
      else {
        // A value without a key gets no HASH_ARRAY_ELEMENT. The element marker is dropped, and the
        // ARRAY_VALUE sits directly in the array.
        first.done(PhpElementTypes.ARRAY_VALUE);
        element.drop();
      }
      // With no comma after an element the list must end. A trailing comma is accepted because the
      // loop checks for the closing token first.
      if (!builder.compareAndEat(opCOMMA)) break;
    }
    builder.match(close, close == chRPAREN ? "')'" : "']'");
  }

  /** A string, heredoc or shell command: its edges, its text and the variables and expressions put in it. */
  private static IElementType parseString(PhpPsiBuilder builder, IElementType close, IElementType type) {
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();
    // Text pieces are consumed plainly, and '$a' forms go to parseStringVariable. '{$expr}' reads
    // a full expression between braces with no node of its own, and '${...}' becomes a VARIABLE
    // node. Any other token is skipped without an error.
    while (!builder.eof() && !builder.compare(close)) {
      if (builder.compareAndEat(STRING_PIECES)) continue;
      if (builder.compare(VARIABLE)) {
        parseStringVariable(builder);
      }
      else if (builder.compare(chLBRACE)) {
        builder.advanceLexer();
        expect(builder, parse(builder));
        builder.match(chRBRACE, "'}'");
      }
      else if (builder.compare(DOLLAR_LBRACE)) {
        PsiBuilder.Marker variable = builder.mark();
        builder.advanceLexer();
        // '${name}' may be followed by one index, as in '${a[1]}'. Its ARRAY_INDEX sits inside the
        // VARIABLE node, because the type that parseAccess returns is not used here. Otherwise the
        // braces hold an expression.
        if (builder.compareAndEat(VARIABLE_NAME)) {
          if (builder.compare(chLBRACKET)) parseAccess(builder, false);
        }
        else {
          expect(builder, parse(builder));
        }
        builder.match(chRBRACE, "'}'");
        variable.done(PhpElementTypes.VARIABLE);
      }
      else {
        builder.advanceLexer();
      }
    }
    // An unterminated string runs to the end of input, and the missing closing token is reported.
    builder.match(close, type == PhpElementTypes.HEREDOC ? "Heredoc end" : "Closing quote");
    return done(marker, type);
  }

  /** "$a", "$a[key]" or "$a->b" in a string. */
  private static void parseStringVariable(PhpPsiBuilder builder) {
    // outer is closed only when an index or property follows. Otherwise it is dropped, and only
    // the VARIABLE node remains.
    PsiBuilder.Marker outer = builder.mark();
    PsiBuilder.Marker variable = builder.mark();
    builder.advanceLexer();
    variable.done(PhpElementTypes.VARIABLE);
    if (builder.compare(chLBRACKET)) {
      PsiBuilder.Marker index = builder.mark();
      builder.advanceLexer();
      // A key in a simple interpolation is a variable, a bare word as in '$a[key]', or a number
      // with an optional minus as in '$a[-1]'. The NUMBER node covers the minus.
      if (builder.compare(VARIABLE)) {
        parsePrimary(builder);
      }
      else if (builder.compare(IDENTIFIER)) {
        builder.advanceLexer();
      }
      else {
        PsiBuilder.Marker number = builder.mark();
        builder.compareAndEat(opMINUS);
        if (builder.compareAndEat(tsNUMBERS)) number.done(PhpElementTypes.NUMBER);
        else number.drop();
      }
      builder.match(chRBRACKET, "']'");
      index.done(PhpElementTypes.ARRAY_INDEX);
      outer.done(PhpElementTypes.ARRAY_ACCESS_EXPRESSION);
    }
    else if (builder.compare(ARROW) || builder.compare(opQUEST)) {
      builder.compareAndEat(opQUEST);
      builder.advanceLexer();
      builder.match(IDENTIFIER, "Property name");
      outer.done(PhpElementTypes.FIELD_REFERENCE);
    }
    else {
      outer.drop();
    }
  }

  private static IElementType parseNew(PhpPsiBuilder builder) {
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();
    // 'new class' and 'new #[A] class' are anonymous classes, and their CLASS node goes inside the
    // NEW_EXPRESSION.
    if (builder.compare(kwCLASS) || builder.compare(ATTRIBUTE_START)) {
      ClassDeclaration.parseAnonymousClass(builder);
      return done(marker, PhpElementTypes.NEW_EXPRESSION);
    }
    if (Names.isNameStart(builder) || builder.compare(kwSTATIC)) {
      Names.parseClassReference(builder);
    }
    else if (builder.compare(chLPAREN)) {
      parsePrimary(builder);
    }
    else {
      // Otherwise the class is a dynamic expression such as '$cls' or '$this->cls'. It is a
      // primary followed by accesses read without calls, each wrapping the previous one, so the
      // parentheses after it remain the constructor arguments.
      PsiBuilder.Marker dynamic = builder.mark();
      if (expect(builder, parsePrimary(builder)) == PhpElementTypes.EMPTY_INPUT) {
        dynamic.drop();
      }
      else {
        IElementType access;
        while ((access = parseAccess(builder, false)) != null) {
          dynamic.done(access);
          dynamic = dynamic.precede();
        }
        dynamic.drop();
      }
    }
    // Arguments are optional, as in 'new A'.
    if (builder.compare(chLPAREN)) ParameterList.parseArguments(builder);
    return done(marker, PhpElementTypes.NEW_EXPRESSION);
  }

  private static IElementType parseMatch(PhpPsiBuilder builder) {
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();
    builder.match(chLPAREN, "'('");
    expect(builder, parse(builder));
    builder.match(chRPAREN, "')'");
    if (builder.match(chLBRACE, "'{'")) {
      while (!builder.eof() && !builder.compare(chRBRACE)) {
        PsiBuilder.Marker arm = builder.mark();
        // A 'default' arm has no conditions. A condition list stops at '=>', so a trailing comma
        // as in '1, 2, => x' is accepted.
        boolean isDefault = builder.compareAndEat(kwDEFAULT);
        if (!isDefault) {
          do {
            if (builder.compare(opHASH_ARRAY)) break;
            expect(builder, parse(builder));
          }
          while (builder.compareAndEat(opCOMMA));
        }
        builder.match(opHASH_ARRAY, "'=>'");
        expect(builder, parse(builder));
        arm.done(isDefault ? PhpElementTypes.DEFAULT_MATCH_ARM : PhpElementTypes.MATCH_ARM);
        // Arms are separated by commas, and a missing comma ends the arms. A trailing comma is
        // accepted because the loop checks for '}' first.
        if (!builder.compareAndEat(opCOMMA)) break;
      }
      builder.match(chRBRACE, "'}'");
    }
    return done(marker, PhpElementTypes.MATCH_EXPRESSION);
  }

  /** "function (...) use (...) {...}" or "fn (...) => expr", maybe static, maybe with attributes. */
  private static IElementType parseClosure(PhpPsiBuilder builder) {
    // closure is opened around function, so each CLOSURE node holds one FUNCTION node containing
    // the attributes, 'static', parameters and body.
    PsiBuilder.Marker closure = builder.mark();
    PsiBuilder.Marker function = builder.mark();
    Attributes.parse(builder);
    builder.compareAndEat(kwSTATIC);
    // This is an arrow function: an optional '&', the parameters, the return type, then '=>' and
    // one assignment-level expression as its body.
    if (builder.compareAndEat(kwFN)) {
      builder.compareAndEat(opBIT_AND);
      ParameterList.parse(builder);
      TypeDeclaration.parseReturnType(builder);
      builder.match(opHASH_ARRAY, "'=>'");
      expect(builder, parseAssignmentLevel(builder));
    }
    else if (builder.match(kwFUNCTION, "'function'")) {
      builder.compareAndEat(opBIT_AND);
      ParameterList.parse(builder);
      // The use list comes before the return type, as in 'function () use (&$x): int {}'. Each
      // captured item may start with '&'. The list stops at a non-expression or a missing comma,
      // and a trailing comma is accepted.
      if (builder.compareAndEat(kwUSE) && builder.match(chLPAREN, "'('")) {
        while (!builder.eof() && !builder.compare(chRPAREN)) {
          builder.compareAndEat(opBIT_AND);
          if (parsePrimary(builder) == PhpElementTypes.EMPTY_INPUT) break;
          if (!builder.compareAndEat(opCOMMA)) break;
        }
        builder.match(chRPAREN, "')'");
      }
      TypeDeclaration.parseReturnType(builder);
      Statement.parseBlock(builder);
    }
    function.done(PhpElementTypes.FUNCTION);
    return done(closure, PhpElementTypes.CLOSURE);
  }
}
