/*
 * Parses class-like declarations and anonymous classes into CLASS nodes, each with an
 * EXTENDS_LIST, an IMPLEMENTS_LIST and a brace body. parseBody reads members one at a time through
 * parseMember. That method takes attributes first, then either an enum case or a modifier list
 * followed by constants, a method or fields, and fields may carry property hooks. Trait uses are
 * checked before attributes are read, so they get neither attributes nor modifiers. Words such as
 * get, set and the set in 'private(set)' are remapped on the builder to keyword tokens as they are
 * met.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Attributes;
import com.jetbrains.php.lang.parser.parsing.Names;
import com.jetbrains.php.lang.parser.parsing.Statement;
import com.jetbrains.php.lang.parser.parsing.TypeDeclaration;
import com.jetbrains.php.lang.parser.parsing.expressions.StaticScalar;
import com.jetbrains.php.lang.parser.parsing.functions.ParameterList;

/**
 * Classes, interfaces, traits and enums, and their members: trait uses, enum cases, constants, methods,
 * fields (with property hooks), each with its attributes and modifier list.
 */
public final class ClassDeclaration implements PhpTokenTypes {
  private ClassDeclaration() {
  }

  /** A class-like declaration; the marker is open at its start (before its attributes). */
  public static void parse(PhpPsiBuilder builder, PsiBuilder.Marker marker) {
    while (builder.compare(kwABSTRACT) || builder.compare(kwFINAL) || builder.compareText("readonly")) builder.advanceLexer();
    // Modifiers before the keyword are skipped without a node, and 'readonly' is matched by its
    // text. The next line consumes the declaring keyword. Only an enum can take ':' and a backing
    // type, as in 'enum E: string', and every kind closes as CLASS.
    boolean isEnum = builder.compare(kwENUM);
    builder.advanceLexer();
    Names.parseDeclaredName(builder);
    if (isEnum && builder.compareAndEat(opCOLON)) TypeDeclaration.parse(builder, PhpElementTypes.BACKED_ENUM_TYPE);
    parseSupers(builder);
    parseBody(builder);
    marker.done(PhpElementTypes.CLASS);
  }

  /** "class (...) extends ... implements ... { ... }" after "new". */
  public static void parseAnonymousClass(PhpPsiBuilder builder) {
    // The marker opens before the attributes, so 'new #[A] class {}' keeps them inside the CLASS
    // node. Constructor arguments in parentheses come before extends.
    PsiBuilder.Marker marker = builder.mark();
    Attributes.parse(builder);
    builder.match(kwCLASS, "'class'");
    if (builder.compare(chLPAREN)) ParameterList.parseArguments(builder);
    parseSupers(builder);
    parseBody(builder);
    marker.done(PhpElementTypes.CLASS);
  }

  private static void parseSupers(PhpPsiBuilder builder) {
    // Both lists are always built, empty when their keyword is absent. An interface's 'extends A,
    // B' goes into EXTENDS_LIST.
    PsiBuilder.Marker extendsList = builder.mark();
    if (builder.compareAndEat(kwEXTENDS)) parseReferenceList(builder);
    extendsList.done(PhpElementTypes.EXTENDS_LIST);
    PsiBuilder.Marker implementsList = builder.mark();
    if (builder.compareAndEat(kwIMPLEMENTS)) parseReferenceList(builder);
    implementsList.done(PhpElementTypes.IMPLEMENTS_LIST);
  }

  private static void parseReferenceList(PhpPsiBuilder builder) {
    do {
      Names.parseClassReference(builder);
    }
    while (builder.compareAndEat(opCOMMA));
  }

  private static void parseBody(PhpPsiBuilder builder) {
    // Without '{', match reports the error and no members are read. The loop stops at '}' or at
    // the end of input. The error branch of parseMember consumes one token, so an unknown token
    // cannot stall the loop.
    if (!builder.match(chLBRACE, "'{'")) return;
    while (!builder.eof() && !builder.compare(chRBRACE)) parseMember(builder);
    builder.match(chRBRACE, "'}'");
  }

  private static void parseMember(PhpPsiBuilder builder) {
    if (builder.compare(kwUSE)) {
      parseTraitUse(builder);
      return;
    }
    PsiBuilder.Marker member = builder.mark();
    Attributes.parse(builder);
    // An enum case is recognized only when attributes alone precede 'case'. It takes a name, an
    // optional '= value' and ';'.
    if (builder.compareAndEat(kwCASE)) {
      Names.parseDeclaredName(builder);
      if (builder.compareAndEat(opASGN)) StaticScalar.parse(builder);
      builder.match(opSEMICOLON, "';'");
      member.done(PhpElementTypes.ENUM_CASE);
      return;
    }
    parseModifiers(builder);
    if (builder.compareAndEat(kwCONST)) {
      // A type is taken only when the token after its start is not '='. In 'const X = 1', X is the
      // name. In 'const int X = 1', int is a type because X, not '=', follows it.
      if (TypeDeclaration.isTypeStart(builder) && builder.lookAhead(1) != opASGN) {
        TypeDeclaration.parse(builder, PhpElementTypes.CLASS_CONSTANT_TYPE);
      }
      // Each 'name = value' pair is its own CLASS_CONST. 'const A = 1, B = 2;' gives two of them
      // inside one CLASS_CONSTANTS node, which also holds the attributes and the modifier list.
      do {
        PsiBuilder.Marker constant = builder.mark();
        Names.parseDeclaredName(builder);
        builder.match(opASGN, "'='");
        StaticScalar.parse(builder);
        constant.done(PhpElementTypes.CLASS_CONST);
      }
      while (builder.compareAndEat(opCOMMA));
      builder.match(opSEMICOLON, "';'");
      member.done(PhpElementTypes.CLASS_CONSTANTS);
    }
    else if (builder.compareAndEat(kwFUNCTION)) {
      builder.compareAndEat(opBIT_AND);
      Names.parseDeclaredName(builder);
      ParameterList.parse(builder);
      TypeDeclaration.parseReturnType(builder);
      if (builder.compare(chLBRACE)) Statement.parseBlock(builder);
      else builder.match(opSEMICOLON, "';'");
      member.done(PhpElementTypes.CLASS_METHOD);
    }
    else if (builder.compare(VARIABLE) || TypeDeclaration.isTypeStart(builder)) {
      if (!builder.compare(VARIABLE)) TypeDeclaration.parse(builder, PhpElementTypes.FIELD_TYPE);
      // This flag is set once any field in the list has a hook block, and then the closing ';' is
      // not required, as in 'public int $x { get => 1; }'.
      boolean hooks = false;
      do {
        PsiBuilder.Marker field = builder.mark();
        builder.match(VARIABLE, "Field name");
        if (builder.compareAndEat(opASGN)) StaticScalar.parse(builder);
        if (builder.compare(chLBRACE)) {
          parsePropertyHooks(builder);
          hooks = true;
        }
        field.done(PhpElementTypes.CLASS_FIELD);
      }
      while (builder.compareAndEat(opCOMMA));
      if (!hooks) builder.match(opSEMICOLON, "';'");
      member.done(PhpElementTypes.CLASS_FIELDS);
    }
    else {
      // Here the token is neither a case nor a known member. The marker is dropped, so the
      // attributes and modifier list already built stay as loose nodes. One token is wrapped in an
      // error so the body loop moves on.
      member.drop();
      PsiBuilder.Marker error = builder.mark();
      builder.advanceLexer();
      error.error(PhpParserErrors.unexpected("token in class body"));
    }
  }

  /** The modifiers of a member (visibility, "private(set)", static, abstract, final, readonly, var), always as a list. */
  private static void parseModifiers(PhpPsiBuilder builder) {
    PsiBuilder.Marker modifiers = builder.mark();
    while (builder.compare(tsMODIFIERS) || builder.compare(kwVAR) || builder.compareText("readonly")) {
      boolean visibility = builder.compare(tsVISIBILITY_MODIFIERS);
      builder.advanceLexer();
      // This handles asymmetric visibility such as 'private(set)'. lookAhead(2) is the token after
      // the one inside the parentheses. The steps consume '(', remap the middle token to kwSET and
      // consume it, then consume ')'.
      if (visibility && builder.compare(chLPAREN) && builder.lookAhead(2) == chRPAREN) {
        builder.advanceLexer();
        builder.getBuilder().remapCurrentToken(kwSET);
        builder.advanceLexer();
        builder.advanceLexer();
      }
    }
    modifiers.done(PhpElementTypes.MODIFIER_LIST);
  }

  private static void parsePropertyHooks(PhpPsiBuilder builder) {
    PsiBuilder.Marker hooks = builder.mark();
    builder.advanceLexer();
    while (!builder.eof() && !builder.compare(chRBRACE)) {
      PsiBuilder.Marker hook = builder.mark();
      Attributes.parse(builder);
      PsiBuilder.Marker modifiers = builder.mark();
      while (builder.compare(kwFINAL)) builder.advanceLexer();
      modifiers.done(PhpElementTypes.MODIFIER_LIST);
      builder.compareAndEat(opBIT_AND);
      // get and set are matched by their text and remapped to kwGET or kwSET before the keyword
      // test below.
      if (builder.compareText("get")) builder.getBuilder().remapCurrentToken(kwGET);
      else if (builder.compareText("set")) builder.getBuilder().remapCurrentToken(kwSET);
      if (!builder.compareAndEat(tsPROPERTY_HOOKS_KEYWORDS)) {
        // The token is not a hook name. The hook marker is dropped, an error is reported and one
        // token is skipped so the loop advances. The attributes and modifier list already built
        // remain in the tree.
        hook.drop();
        builder.error(PhpParserErrors.expected("'get' or 'set'"));
        builder.advanceLexer();
        continue;
      }
      // A hook may take parameters, as in 'set(string $v)'. Its body is then '=> expr;', a block,
      // or just ';'.
      if (builder.compare(chLPAREN)) ParameterList.parse(builder);
      if (builder.compareAndEat(opHASH_ARRAY)) {
        com.jetbrains.php.lang.parser.parsing.expressions.Expression.parse(builder);
        builder.match(opSEMICOLON, "';'");
      }
      else if (builder.compare(chLBRACE)) {
        Statement.parseBlock(builder);
      }
      else {
        builder.match(opSEMICOLON, "';'");
      }
      hook.done(PhpElementTypes.PROPERTY_HOOK);
    }
    builder.match(chRBRACE, "'}'");
    hooks.done(PhpElementTypes.PROPERTY_HOOKS);
  }

  /** "use A, B;" or "use A, B { A::x insteadof B; B::x as protected y; }" in a class. */
  private static void parseTraitUse(PhpPsiBuilder builder) {
    PsiBuilder.Marker list = builder.mark();
    builder.advanceLexer();
    do {
      PsiBuilder.Marker use = builder.mark();
      Names.parseClassReference(builder);
      use.done(PhpElementTypes.USE);
    }
    while (builder.compareAndEat(opCOMMA));
    if (builder.compareAndEat(chLBRACE)) {
      while (!builder.eof() && !builder.compare(chRBRACE)) {
        int start = builder.getBuilder().getCurrentOffset();
        PsiBuilder.Marker rule = builder.mark();
        PsiBuilder.Marker member = builder.mark();
        // The qualified 'T::name' form is read when the rule starts with a backslash or when the
        // next token is '::' or a namespace separator. Otherwise only a method name is read, as in
        // 'x as y'.
        if (builder.compare(NAMESPACE_RESOLUTION) || builder.lookAhead(1) == SCOPE_RESOLUTION || builder.lookAhead(1) == NAMESPACE_RESOLUTION) {
          Names.parseClassReference(builder);
          builder.match(SCOPE_RESOLUTION, "'::'");
        }
        Names.parseDeclaredName(builder);
        member.done(PhpElementTypes.METHOD_REFERENCE);
        // 'insteadof' takes a list of trait names. Otherwise 'as' is required, followed by an
        // optional visibility and an optional alias that may be a keyword token. So 'x as
        // protected', 'x as y' and 'x as protected y' all parse.
        if (builder.compareAndEat(kwINSTEADOF)) {
          parseReferenceList(builder);
        }
        else if (builder.match(kwAS, "'as' or 'insteadof'")) {
          builder.compareAndEat(tsVISIBILITY_MODIFIERS);
          if (builder.compare(IDENTIFIER) || builder.compare(tsKEYWORDS)) Names.parseDeclaredName(builder);
        }
        // Here ';' is missing and no token was consumed since the offset was saved. The rule and
        // the errors it produced are then rolled back and the loop is left, so a stray token
        // cannot make the loop spin. The '}' match below then reports the problem.
        if (!builder.match(opSEMICOLON, "';'") && builder.getBuilder().getCurrentOffset() == start) {
          rule.rollbackTo();
          break;
        }
        rule.done(PhpElementTypes.TRAIT_USE_RULE);
      }
      builder.match(chRBRACE, "'}'");
    }
    else {
      builder.match(opSEMICOLON, "';'");
    }
    list.done(PhpElementTypes.USE_LIST);
  }
}
