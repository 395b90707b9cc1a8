/*
 * Parses a declared type into one node whose type the caller picks, such as a parameter, field or
 * return type. The type is an optional leading '?', then parts joined by '|' or '&', where each
 * part is a class reference or a parenthesized group of '&'-joined names. Callers use isTypeStart
 * to check whether a type begins before they call parse.
 */
package com.jetbrains.php.lang.parser.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

/**
 * Declared types: "?A", "A|B|null", "A&B", "(A&B)|null" (a CLASS_REFERENCES_GROUP), each name a
 * CLASS_REFERENCE, the whole a node of the declaring place's type (parameter, field, return ...).
 */
public final class TypeDeclaration implements PhpTokenTypes {
  private static final TokenSet TYPE_DECLARATIONS = TokenSet.create(PhpElementTypes.PARAMETER_TYPE, PhpElementTypes.FIELD_TYPE,
    PhpElementTypes.RETURN_TYPE, PhpElementTypes.CLASS_CONSTANT_TYPE, PhpElementTypes.BACKED_ENUM_TYPE);

  private TypeDeclaration() {
  }

  public static boolean isTypeDeclaration(IElementType type) {
    return TYPE_DECLARATIONS.contains(type);
  }

  public static boolean isTypeStart(PhpPsiBuilder builder) {
    return builder.compare(opQUEST) || builder.compare(chLPAREN) || Names.isNameStart(builder)
           || builder.compare(kwARRAY) || builder.compare(kwCALLABLE) || builder.compare(kwSTATIC);
  }

  public static void parse(PhpPsiBuilder builder, IElementType type) {
    PsiBuilder.Marker declaration = builder.mark();
    builder.compareAndEat(opQUEST);
    parsePart(builder);
    // An '&' continues the type only when the next token is neither a variable nor '...'. So in 'A
    // &$x' or 'A &...$xs' the type ends after A and the '&' is left as the parameter's
    // by-reference mark. A '|' always continues the type.
    while (builder.compare(opBIT_OR) || builder.compare(opBIT_AND) && builder.lookAhead(1) != VARIABLE && builder.lookAhead(1) != opVARIADIC) {
      builder.advanceLexer();
      parsePart(builder);
    }
    declaration.done(type);
  }

  private static void parsePart(PhpPsiBuilder builder) {
    if (!builder.compare(chLPAREN)) {
      Names.parseClassReference(builder);
      return;
    }
    // A '(' part becomes a CLASS_REFERENCES_GROUP, as in '(A&B)|null'. A missing ')' is reported,
    // but the group is still closed.
    PsiBuilder.Marker group = builder.mark();
    builder.advanceLexer();
    Names.parseClassReference(builder);
    while (builder.compareAndEat(opBIT_AND)) Names.parseClassReference(builder);
    builder.match(chRPAREN, "')'");
    group.done(PhpElementTypes.CLASS_REFERENCES_GROUP);
  }

  /** ": type" after a function's parameters, if there. */
  public static void parseReturnType(PhpPsiBuilder builder) {
    if (builder.compareAndEat(opCOLON)) parse(builder, PhpElementTypes.RETURN_TYPE);
  }
}
