/*
 * Parses the parenthesized parameters of a function declaration and the arguments of a call, each
 * into a PARAMETER_LIST node. parse builds one node per parameter from its attributes, its
 * modifiers, parseParameter for the type, "&", "..." and name, and an optional default parsed as a
 * constant expression. Any modifier makes the node a promoted field parameter. parseArguments must
 * start on "(". It reads comma-separated expressions that may be named or spread, or treats
 * "(...)" as a first-class callable.
 */
package com.jetbrains.php.lang.parser.parsing.functions;

import com.intellij.lang.PsiBuilder;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Attributes;
import com.jetbrains.php.lang.parser.parsing.TypeDeclaration;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;
import com.jetbrains.php.lang.parser.parsing.expressions.StaticScalar;

/**
 * The parameters of a declared function ("(...)" with a PARAMETER_LIST of parameters) and the arguments of
 * a call (a PARAMETER_LIST of expressions, maybe named or spread).
 */
public final class ParameterList implements PhpTokenTypes {
  private ParameterList() {
  }

  public static void parse(PhpPsiBuilder builder) {
    if (!builder.match(chLPAREN, "'('")) return;
    PsiBuilder.Marker list = builder.mark();
    while (!builder.eof() && !builder.compare(chRPAREN)) {
      PsiBuilder.Marker parameter = builder.mark();
      Attributes.parse(builder);
      boolean promoted = false;
      while (builder.compare(tsMODIFIERS) || builder.compareText("readonly")) {
        builder.advanceLexer();
        // Handles "private(set)": the token after the modifier is "(", the one after that is
        // remapped to kwSET, and all three are consumed.
        if (builder.compare(chLPAREN) && builder.lookAhead(2) == chRPAREN) {
          builder.advanceLexer();
          builder.getBuilder().remapCurrentToken(kwSET);
          builder.advanceLexer();
          builder.advanceLexer();
        }
        promoted = true;
      }
      parseParameter(builder);
      if (builder.compareAndEat(opASGN)) {
        PsiBuilder.Marker defaultValue = builder.mark();
        StaticScalar.parse(builder);
        defaultValue.done(PhpElementTypes.PARAMETER_DEFAULT_VALUE);
      }
      parameter.done(promoted ? PhpElementTypes.PROMOTED_FIELD_PARAMETER : PhpElementTypes.NOT_PROMOTED_PARAMETER);
      // A missing comma ends the list; a trailing comma is accepted because the loop test stops on
      // ")".
      if (!builder.compareAndEat(opCOMMA)) break;
    }
    // The list closes before ")" is matched, so the parenthesis stays outside PARAMETER_LIST; "()"
    // yields an empty list.
    list.done(PhpElementTypes.PARAMETER_LIST);
    builder.match(chRPAREN, "')'");
  }

  /** A parameter's type, "&", "..." and name (the caller makes the parameter node). */
  public static void parseParameter(PhpPsiBuilder builder) {
    // A type is parsed only when the parameter does not start directly with its name, "&" or
    // "...".
    if (!builder.compare(VARIABLE) && !builder.compare(opBIT_AND) && !builder.compare(opVARIADIC) && TypeDeclaration.isTypeStart(builder)) {
      TypeDeclaration.parse(builder, PhpElementTypes.PARAMETER_TYPE);
    }
    builder.compareAndEat(opBIT_AND);
    builder.compareAndEat(opVARIADIC);
    builder.match(VARIABLE, "Parameter name");
  }

  /**
   * The arguments of a call, from "(" to ")"; returns whether they were the "(...)" of a first-class
   * callable rather than arguments.
   */
  public static boolean parseArguments(PhpPsiBuilder builder) {
    // Skips the "(" unchecked; callers must already be on it.
    builder.advanceLexer();
    // For "f(...)" this consumes "..." and ")" and makes no PARAMETER_LIST.
    if (builder.compare(opVARIADIC) && builder.lookAhead(1) == chRPAREN) {
      builder.advanceLexer();
      builder.advanceLexer();
      return true;
    }
    PsiBuilder.Marker list = builder.mark();
    while (!builder.eof() && !builder.compare(chRPAREN)) {
      // A keyword before ":" is remapped to IDENTIFIER, so "f(array: $x)" names a parameter; the
      // name and colon are eaten.
      if ((builder.compare(IDENTIFIER) || builder.compare(tsKEYWORDS)) && builder.lookAhead(1) == opCOLON) {
        builder.getBuilder().remapCurrentToken(IDENTIFIER);
        builder.advanceLexer();
        builder.advanceLexer();
      }
      builder.compareAndEat(opVARIADIC);
      // In "f(,2)" no expression is found, so an error is reported and parsing stops at the comma.
      if (Expression.parseAssignmentLevel(builder) == PhpElementTypes.EMPTY_INPUT) {
        builder.error("Expression expected");
        break;
      }
      if (!builder.compareAndEat(opCOMMA)) break;
    }
    list.done(PhpElementTypes.PARAMETER_LIST);
    builder.match(chRPAREN, "')'");
    return false;
  }
}
