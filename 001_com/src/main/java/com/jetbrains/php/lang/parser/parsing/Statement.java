/*
 * Parses PHP statements by recursive descent over a PhpPsiBuilder. parse reads the current token
 * and dispatches on it. It opens a marker before a statement's first token, a branch or helper
 * eats the tokens, and the marker is closed with the statement's type, so nested statements become
 * child nodes. Bodies, blocks and groups call parse again, errors are recorded in the tree through
 * the builder, and parsing goes on. Keyword statements are tried first, then function and class
 * declarations, and only then an expression statement, after the declaration attempt is undone by
 * rolling its marker back.
 */
package com.jetbrains.php.lang.parser.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.classes.ClassDeclaration;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;
import com.jetbrains.php.lang.parser.parsing.functions.ParameterList;

/**
 * PHP statements: inline HTML and the tags, blocks, control structures (with their ":" ... "endif;" forms),
 * declarations of namespaces, uses, constants, functions and classes, and expression statements.
 */
public final class Statement implements PhpTokenTypes {
  /**
   * Tokens a class, interface, trait or enum declaration may start with; 'readonly' is not among
   * them because it arrives as an identifier and is tested by its text.
   */
  private static final TokenSet CLASS_START = TokenSet.create(kwABSTRACT, kwFINAL, kwCLASS, kwINTERFACE, kwTRAIT, kwENUM);
  /**
   * Where the statements of one switch branch stop: the next 'case' or 'default', or the end of
   * the switch in either syntax.
   */
  private static final TokenSet CASE_ENDS = TokenSet.create(kwCASE, kwDEFAULT, chRBRACE, kwENDSWITCH);

  private Statement() {
  }

  /** The statements up to the end of the text. */
  public static void parseStatements(PhpPsiBuilder builder) {
    while (!builder.eof()) parse(builder);
  }

  /**
   * Always yields a GROUP_STATEMENT node. Without '{' the node is empty and follows the error;
   * with it, statements run to '}' or the end of the text, and a missing '}' is reported.
   */
  public static void parseBlock(PhpPsiBuilder builder) {
    PsiBuilder.Marker block = builder.mark();
    if (builder.match(chLBRACE, "'{'")) {
      while (!builder.eof() && !builder.compare(chRBRACE)) parse(builder);
      builder.match(chRBRACE, "'}'");
    }
    block.done(PhpElementTypes.GROUP_STATEMENT);
  }

  /** The end of a simple statement: ";", or a closing tag that ends it as well. */
  private static void end(PhpPsiBuilder builder) {
    // A closing tag or the end of the text ends the statement without being eaten, so 'echo 1 ?>'
    // is complete and the tag is skipped by the next parse call.
    if (builder.compareAndEat(opSEMICOLON) || builder.compare(PHP_CLOSING_TAG) || builder.eof()) return;
    builder.error(PhpParserErrors.expected("';'"));
  }

  private static void done(PsiBuilder.Marker marker, IElementType type) {
    marker.done(type);
  }

  public static void parse(PhpPsiBuilder builder) {
    IElementType token = builder.getTokenType();
    // Tokens handled before any marker is opened come first: inline HTML, the tags and '{', each
    // of which makes its own node or none.
    if (token == HTML) {
      PsiBuilder.Marker html = builder.mark();
      builder.advanceLexer();
      done(html, PhpElementTypes.HTML);
      return;
    }
    // Tags make no node; they are eaten as they come.
    if (token == PHP_OPENING_TAG || token == PHP_CLOSING_TAG) {
      builder.advanceLexer();
      return;
    }
    if (token == PHP_ECHO_OPENING_TAG) {
      builder.advanceLexer();
      // The ECHO marker opens after '<?=' so the tag is not inside the node.
      PsiBuilder.Marker echo = builder.mark();
      parseExpressionList(builder);
      end(builder);
      done(echo, PhpElementTypes.ECHO);
      return;
    }
    if (token == chLBRACE) {
      parseBlock(builder);
      return;
    }
    // This marker is handed to the branch helpers, which close it, or to parseDeclaration, which
    // rolls it back when no declaration starts.
    PsiBuilder.Marker marker = builder.mark();
    if (token == opSEMICOLON) {
      builder.advanceLexer();
      done(marker, PhpElementTypes.STATEMENT);
    }
    else if (token == kwIF) parseIf(builder, marker);
    else if (token == kwWHILE) {
      builder.advanceLexer();
      parseCondition(builder);
      parseBody(builder, kwENDWHILE);
      done(marker, PhpElementTypes.WHILE);
    }
    else if (token == kwDO) {
      builder.advanceLexer();
      // The loop body is one statement, a block included, followed by 'while (cond);'.
      parse(builder);
      builder.match(kwWHILE, "'while'");
      parseCondition(builder);
      end(builder);
      done(marker, PhpElementTypes.DO_WHILE);
    }
    else if (token == kwFOR) parseFor(builder, marker);
    else if (token == kwFOREACH) parseForeach(builder, marker);
    else if (token == kwSWITCH) parseSwitch(builder, marker);
    else if (token == kwBREAK || token == kwCONTINUE || token == kwRETURN) {
      builder.advanceLexer();
      // The operand is optional: 'return;' or 'break ?>' leaves the node with no expression.
      if (!builder.compare(opSEMICOLON) && !builder.compare(PHP_CLOSING_TAG)) Expression.parse(builder);
      end(builder);
      done(marker, token == kwBREAK ? PhpElementTypes.BREAK : token == kwCONTINUE ? PhpElementTypes.CONTINUE : PhpElementTypes.RETURN);
    }
    else if (token == kwECHO) {
      builder.advanceLexer();
      parseExpressionList(builder);
      end(builder);
      done(marker, PhpElementTypes.ECHO);
    }
    else if (token == kwGLOBAL) {
      builder.advanceLexer();
      parseExpressionList(builder);
      end(builder);
      done(marker, PhpElementTypes.GLOBAL);
    }
    else if (token == kwSTATIC && builder.lookAhead(1) == VARIABLE) parseStatic(builder, marker);
    else if (token == kwUNSET) {
      builder.advanceLexer();
      builder.match(chLPAREN, "'('");
      // 'unset()' with empty parentheses parses no list and reports nothing.
      if (!builder.compare(chRPAREN)) parseExpressionList(builder);
      builder.match(chRPAREN, "')'");
      end(builder);
      done(marker, PhpElementTypes.UNSET);
    }
    else if (token == kwTHROW) {
      // the statement holds the throw expression (its first child), as the PSI's readers take it
      expression(builder);
      end(builder);
      done(marker, PhpElementTypes.THROW);
    }
    else if (token == kwTRY) parseTry(builder, marker);
    else if (token == kwDECLARE) parseDeclare(builder, marker);
    else if (token == kwGOTO) {
      builder.advanceLexer();
      builder.match(IDENTIFIER, "Label");
      end(builder);
      done(marker, PhpElementTypes.GOTO);
    }
    else if (token == IDENTIFIER && builder.lookAhead(1) == opCOLON) {
      builder.advanceLexer();
      builder.advanceLexer();
      done(marker, PhpElementTypes.GOTO_LABEL);
    }
    else if (token == kwNAMESPACE && builder.lookAhead(1) != NAMESPACE_RESOLUTION) parseNamespace(builder, marker);
    else if (token == kwUSE) parseUse(builder, marker);
    else if (token == kwCONST) {
      builder.advanceLexer();
      do {
        PsiBuilder.Marker constant = builder.mark();
        // A constant's name may be a keyword, which parseDeclaredName turns into an identifier.
        Names.parseDeclaredName(builder);
        builder.match(opASGN, "'='");
        expression(builder);
        constant.done(PhpElementTypes.CONST);
      }
      while (builder.compareAndEat(opCOMMA));
      end(builder);
      done(marker, PhpElementTypes.CONSTANTS);
    }
    else if (!parseDeclaration(builder, marker)) {
      parseExpressionStatement(builder);
    }
  }

  /** A function or class declaration (after its attributes, if any); false, with nothing eaten, where none starts. */
  private static boolean parseDeclaration(PhpPsiBuilder builder, PsiBuilder.Marker marker) {
    // Attributes are eaten before the declaration test; when no declaration starts, the rollback
    // below undoes them too and the expression path sees them again.
    Attributes.parse(builder);
    IElementType token = builder.getTokenType();
    IElementType next = builder.lookAhead(1);
    // A name after 'function' makes a declaration, also after '&' for a by-reference function or
    // when a keyword serves as the name. 'function &get()' matches through lookAhead(2), while
    // 'function (' is left to the expression path.
    if (token == kwFUNCTION && (next == IDENTIFIER || next == opBIT_AND && builder.lookAhead(2) == IDENTIFIER || tsKEYWORDS.contains(next))) {
      builder.advanceLexer();
      builder.compareAndEat(opBIT_AND);
      Names.parseDeclaredName(builder);
      ParameterList.parse(builder);
      TypeDeclaration.parseReturnType(builder);
      parseBlock(builder);
      done(marker, PhpElementTypes.FUNCTION);
      return true;
    }
    // 'readonly' counts only directly before a class-start token, as in 'readonly final class A'.
    boolean readonlyClass = builder.compareText("readonly") && (CLASS_START.contains(next));
    // 'enum' starts a declaration only when a name follows it; otherwise the text goes to the
    // expression path.
    if (readonlyClass || CLASS_START.contains(token) && (token != kwENUM || next == IDENTIFIER)) {
      ClassDeclaration.parse(builder, marker);
      return true;
    }
    // rollbackTo returns the builder to where the marker was opened, discarding the marker and any
    // attribute nodes made after it.
    marker.rollbackTo();
    return false;
  }

  private static void parseExpressionStatement(PhpPsiBuilder builder) {
    PsiBuilder.Marker marker = builder.mark();
    // When no expression starts, the one offending token is wrapped as an 'Unexpected' error, so
    // this path always moves past at least that token.
    if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
      marker.drop();
      PsiBuilder.Marker error = builder.mark();
      // The text is read before the lexer advances, since afterwards it would be the next token's.
      String text = builder.getTokenText();
      builder.advanceLexer();
      error.error(PhpParserErrors.unexpected("'" + text + "'"));
      return;
    }
    end(builder);
    done(marker, PhpElementTypes.STATEMENT);
  }

  private static void expression(PhpPsiBuilder builder) {
    // Reports a missing expression but eats nothing, leaving the token for whatever the caller
    // matches next.
    if (Expression.parse(builder) == PhpElementTypes.EMPTY_INPUT) builder.error(PhpParserErrors.expected("Expression"));
  }

  private static void parseExpressionList(PhpPsiBuilder builder) {
    // Comma-separated; a trailing comma makes the loop expect one more expression and report it
    // missing.
    do {
      expression(builder);
    }
    while (builder.compareAndEat(opCOMMA));
  }

  private static void parseCondition(PhpPsiBuilder builder) {
    builder.match(chLPAREN, "'('");
    expression(builder);
    builder.match(chRPAREN, "')'");
  }

  /**
   * A statement, or ": statements" up to the given end keywords (the alternative syntax; its statements are a
   * group without braces, as are those of a namespace declared with ";").
   */
  private static boolean parseBody(PhpPsiBuilder builder, IElementType endKeyword, IElementType... otherEnds) {
    // Without ':' the body is one statement, and false tells the caller the plain form is in use.
    if (!builder.compareAndEat(opCOLON)) {
      parse(builder);
      return false;
    }
    // For if, the ends are 'endif', 'elseif' and 'else', so the group stops at whichever comes
    // first.
    TokenSet ends = TokenSet.orSet(TokenSet.create(endKeyword), TokenSet.create(otherEnds));
    PsiBuilder.Marker group = builder.mark();
    while (!builder.eof() && !builder.compare(ends)) parse(builder);
    group.done(PhpElementTypes.NON_LAZY_GROUP_STATEMENT);
    // Only the construct's own end keyword is eaten here, with its ';'. Another end such as 'else'
    // stays for the caller, and nothing is reported at the end of the text.
    if (builder.compare(endKeyword)) {
      builder.advanceLexer();
      end(builder);
    }
    return true;
  }

  private static void parseIf(PhpPsiBuilder builder, PsiBuilder.Marker marker) {
    builder.advanceLexer();
    parseCondition(builder);
    // Whether the first body used ':' decides how every later branch is parsed.
    boolean alternative = parseBody(builder, kwENDIF, kwELSEIF, kwELSE);
    while (builder.compare(kwELSEIF) || builder.compare(kwELSE)) {
      PsiBuilder.Marker branch = builder.mark();
      boolean elseIf = builder.compare(kwELSEIF);
      builder.advanceLexer();
      if (elseIf) parseCondition(builder);
      if (alternative) {
        // In the alternative form each branch needs ':', and its statements run up to the next
        // branch keyword or 'endif'.
        builder.match(opCOLON, "':'");
        PsiBuilder.Marker group = builder.mark();
        while (!builder.eof() && !builder.compare(kwENDIF) && !builder.compare(kwELSEIF) && !builder.compare(kwELSE)) parse(builder);
        group.done(PhpElementTypes.NON_LAZY_GROUP_STATEMENT);
      }
      else {
        // In the plain form a branch is one statement, so 'else if (b) ...' becomes an ELSE whose
        // statement is a nested IF.
        parse(builder);
      }
      branch.done(elseIf ? PhpElementTypes.ELSE_IF : PhpElementTypes.ELSE);
      // An else branch is the last one; a following 'elseif' or 'else' is not taken into this IF.
      if (!elseIf) break;
    }
    // 'endif' belongs to the alternative form only, and the IF is closed whether or not it is
    // found.
    if (alternative && builder.compareAndEat(kwENDIF)) end(builder);
    marker.done(PhpElementTypes.IF);
  }

  private static void parseFor(PhpPsiBuilder builder, PsiBuilder.Marker marker) {
    builder.advanceLexer();
    builder.match(chLPAREN, "'('");
    // Three parts, the first two ended by ';' and the last by ')'. An empty part skips its list,
    // so 'for (;;)' only matches the three closers.
    for (int part = 0; part < 3; part++) {
      IElementType close = part < 2 ? opSEMICOLON : chRPAREN;
      if (!builder.compare(close)) parseExpressionList(builder);
      builder.match(close, part < 2 ? "';'" : "')'");
    }
    parseBody(builder, kwENDFOR);
    marker.done(PhpElementTypes.FOR);
  }

  private static void parseForeach(PhpPsiBuilder builder, PsiBuilder.Marker marker) {
    builder.advanceLexer();
    builder.match(chLPAREN, "'('");
    expression(builder);
    builder.match(kwAS, "'as'");
    // A '&' before the value binds it by reference.
    builder.compareAndEat(opBIT_AND);
    expression(builder);
    // With '=>' the expression just parsed was the key and the next one is the value, again with
    // an optional '&'.
    if (builder.compareAndEat(opHASH_ARRAY)) {
      builder.compareAndEat(opBIT_AND);
      expression(builder);
    }
    builder.match(chRPAREN, "')'");
    parseBody(builder, kwENDFOREACH);
    marker.done(PhpElementTypes.FOREACH);
  }

  private static void parseSwitch(PhpPsiBuilder builder, PsiBuilder.Marker marker) {
    builder.advanceLexer();
    parseCondition(builder);
    // ':' selects the 'endswitch' form; anything else needs '{'.
    boolean alternative = builder.compareAndEat(opCOLON);
    if (!alternative) builder.match(chLBRACE, "'{'");
    while (builder.compare(kwCASE) || builder.compare(kwDEFAULT)) {
      PsiBuilder.Marker branch = builder.mark();
      boolean isCase = builder.compare(kwCASE);
      builder.advanceLexer();
      if (isCase) expression(builder);
      // A branch label accepts ';' as well as ':'.
      if (!builder.compareAndEat(opCOLON) && !builder.compareAndEat(opSEMICOLON)) builder.error(PhpParserErrors.expected("':'"));
      // the statements of the case are a group without braces, or the braced block that is all the case holds
      PsiBuilder.Marker group = builder.mark();
      boolean braced = builder.compare(chLBRACE);
      int statements = 0;
      for (; !builder.eof() && !builder.compare(CASE_ENDS); statements++) parse(builder);
      // 'case 1: { a(); }' holds one braced statement, so the group is dropped and the block is
      // the CASE's direct child. 'case 1: { a(); } b();' counts 2 and keeps the group, as does an
      // empty branch with 0.
      if (braced && statements == 1) group.drop();
      else group.done(PhpElementTypes.NON_LAZY_GROUP_STATEMENT);
      branch.done(isCase ? PhpElementTypes.CASE : PhpElementTypes.CASE_DEFAULT);
    }
    if (alternative) {
      // The terminating ';' is checked only when 'endswitch' was found.
      if (builder.match(kwENDSWITCH, "'endswitch'")) end(builder);
    }
    else {
      builder.match(chRBRACE, "'}'");
    }
    marker.done(PhpElementTypes.SWITCH);
  }

  private static void parseStatic(PhpPsiBuilder builder, PsiBuilder.Marker marker) {
    builder.advanceLexer();
    do {
      PsiBuilder.Marker variable = builder.mark();
      // The VARIABLE node is closed even when the token is missing, leaving an empty node after
      // the error.
      builder.match(VARIABLE, "Variable");
      variable.done(PhpElementTypes.VARIABLE);
      // '= value' is optional for each variable.
      if (builder.compareAndEat(opASGN)) expression(builder);
    }
    while (builder.compareAndEat(opCOMMA));
    end(builder);
    marker.done(PhpElementTypes.STATIC_STATEMENT);
  }

  private static void parseTry(PhpPsiBuilder builder, PsiBuilder.Marker marker) {
    builder.advanceLexer();
    parseBlock(builder);
    while (builder.compare(kwCATCH)) {
      PsiBuilder.Marker clause = builder.mark();
      builder.advanceLexer();
      builder.match(chLPAREN, "'('");
      do {
        // Several types may be joined with '|'; the variable after them is optional, as in 'catch
        // (E)'.
        Names.parseClassReference(builder);
      }
      while (builder.compareAndEat(opBIT_OR));
      if (builder.compare(VARIABLE)) {
        PsiBuilder.Marker variable = builder.mark();
        builder.advanceLexer();
        variable.done(PhpElementTypes.VARIABLE);
      }
      builder.match(chRPAREN, "')'");
      parseBlock(builder);
      clause.done(PhpElementTypes.CATCH);
    }
    // At most one finally clause, after all catch clauses.
    if (builder.compare(kwFINALLY)) {
      PsiBuilder.Marker clause = builder.mark();
      builder.advanceLexer();
      parseBlock(builder);
      clause.done(PhpElementTypes.FINALLY);
    }
    marker.done(PhpElementTypes.TRY);
  }

  private static void parseDeclare(PhpPsiBuilder builder, PsiBuilder.Marker marker) {
    builder.advanceLexer();
    builder.match(chLPAREN, "'('");
    do {
      PsiBuilder.Marker directive = builder.mark();
      builder.match(IDENTIFIER, "Directive");
      builder.match(opASGN, "'='");
      expression(builder);
      directive.done(PhpElementTypes.DECLARE_DIRECTIVE);
    }
    while (builder.compareAndEat(opCOMMA));
    builder.match(chRPAREN, "')'");
    // 'declare(...);' has no body; otherwise the body is one statement or ':' up to 'enddeclare'.
    if (!builder.compareAndEat(opSEMICOLON)) parseBody(builder, kwENDDECLARE);
    marker.done(PhpElementTypes.DECLARE);
  }

  /** "namespace A\B;" (the statements up to the next namespace belong to it) or "namespace A\B { ... }". */
  private static void parseNamespace(PhpPsiBuilder builder, PsiBuilder.Marker marker) {
    builder.advanceLexer();
    // The name is optional, so 'namespace { ... }' also parses.
    if (Names.isNameStart(builder)) Names.parseQualifiedName(builder);
    if (builder.compare(chLBRACE)) {
      parseBlock(builder);
    }
    else {
      end(builder);
      PsiBuilder.Marker group = builder.mark();
      while (!builder.eof() && !(builder.compare(kwNAMESPACE) && builder.lookAhead(1) != NAMESPACE_RESOLUTION)) parse(builder);
      group.done(PhpElementTypes.NON_LAZY_GROUP_STATEMENT);
    }
    marker.done(PhpElementTypes.NAMESPACE);
  }

  /** "use A\B [as C], ...;", "use function ...", "use const ..." and "use A\{B, C as D};". */
  private static void parseUse(PhpPsiBuilder builder, PsiBuilder.Marker marker) {
    builder.advanceLexer();
    // 'use function' and 'use const' set the kind for every item; inside braces an item may still
    // name its own kind.
    IElementType kind = builder.compare(kwFUNCTION) || builder.compare(kwCONST) ? builder.getTokenType() : null;
    if (kind != null) builder.advanceLexer();
    do {
      // A group use is told apart by scanning ahead before anything is eaten.
      if (isGroupUse(builder)) {
        PsiBuilder.Marker braces = builder.mark();
        Names.parseNamespacePart(builder);
        builder.match(chLBRACE, "'{'");
        while (!builder.eof() && !builder.compare(chRBRACE)) {
          parseUseItem(builder, kind);
          // A trailing comma before '}' is accepted, since the loop checks for '}' again after
          // each comma.
          if (!builder.compareAndEat(opCOMMA)) break;
        }
        builder.match(chRBRACE, "'}'");
        braces.done(PhpElementTypes.USE_BRACES);
      }
      else {
        parseUseItem(builder, kind);
      }
    }
    while (builder.compareAndEat(opCOMMA));
    end(builder);
    marker.done(PhpElementTypes.USE_LIST);
  }

  private static boolean isGroupUse(PhpPsiBuilder builder) {
    // Scans names and '\' ahead: 'A\{B}' reaches '{' and returns true, while 'A\B;' hits ';' and
    // returns false. Past the end lookAhead yields null, which also returns false.
    for (int i = 0; ; i++) {
      IElementType type = builder.lookAhead(i);
      if (type == chLBRACE) return true;
      if (type != IDENTIFIER && type != NAMESPACE_RESOLUTION) return false;
    }
  }

  /** A function import's target is a function reference and a constant import's a constant reference, else a class reference. */
  private static void parseUseItem(PhpPsiBuilder builder, IElementType kind) {
    PsiBuilder.Marker use = builder.mark();
    if (builder.compare(kwFUNCTION) || builder.compare(kwCONST)) {
      // A kind named on the item overrides the list's kind for this item only.
      kind = builder.getTokenType();
      builder.advanceLexer();
    }
    // Without a kind the target is a class reference.
    if (kind == null) Names.parseClassReference(builder);
    else {
      PsiBuilder.Marker reference = builder.mark();
      Names.parseQualifiedName(builder);
      reference.done(kind == kwFUNCTION ? PhpElementTypes.FUNCTION_CALL : PhpElementTypes.CONSTANT_REF);
    }
    // 'as' gives an alias, parsed as a declared name so a keyword may serve.
    if (builder.compareAndEat(kwAS)) Names.parseDeclaredName(builder);
    use.done(PhpElementTypes.USE);
  }
}
