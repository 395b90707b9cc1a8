package com.jetbrains.php.lang.parser.parsing;

import com.intellij.lang.PsiBuilder;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

/**
 * Qualified names: "\A\B\C" is a namespace reference "\A\B\" followed by the identifier "C".
 */
public final class Names implements PhpTokenTypes {
  private Names() {
  }

  public static boolean isNameStart(PhpPsiBuilder builder) {
    // "namespace\f" is a name relative to the current namespace, but "namespace" alone is not a
    // name start.
    return builder.compare(IDENTIFIER) || builder.compare(NAMESPACE_RESOLUTION)
           || builder.compare(kwNAMESPACE) && builder.lookAhead(1) == NAMESPACE_RESOLUTION;
  }

  /**
   * The namespace part of a name (if any, as one NS_REFERENCE node) and its identifier; returns whether
   * there was a namespace part. The name may end at "\" when a group of names in braces follows.
   */
  public static boolean parseQualifiedName(PhpPsiBuilder builder) {
    boolean qualified = parseNamespacePart(builder);
    // Only after a namespace part may the name stop at "{", as in "A\{B, C}". An unqualified name
    // before "{" still needs an identifier and reports "Name expected".
    if (!builder.compare(chLBRACE) || !qualified) {
      // After a "\", a keyword is just the last part of the name, so it is remapped before
      // matching.
      if (builder.compare(tsKEYWORDS) && qualified) builder.getBuilder().remapCurrentToken(IDENTIFIER);
      builder.match(IDENTIFIER, "Name");
    }
    return qualified;
  }

  /** The "A\B\" before the last part of a name, as an NS_REFERENCE node; returns whether there was one. */
  public static boolean parseNamespacePart(PhpPsiBuilder builder) {
    PsiBuilder.Marker namespace = builder.mark();
    boolean qualified = false;
    if (builder.compare(kwNAMESPACE) && builder.lookAhead(1) == NAMESPACE_RESOLUTION) {
      builder.advanceLexer();
      builder.advanceLexer();
      qualified = true;
    }
    else if (builder.compareAndEat(NAMESPACE_RESOLUTION)) {
      qualified = true;
    }
    // Each identifier that is followed by "\" is eaten as a pair, so "A\B\C" leaves "C" as the
    // current token.
    while (builder.compare(IDENTIFIER) && builder.lookAhead(1) == NAMESPACE_RESOLUTION) {
      builder.advanceLexer();
      builder.advanceLexer();
      qualified = true;
    }
    // With nothing eaten the marker is dropped, so no empty NS_REFERENCE node is made.
    if (qualified) namespace.done(PhpElementTypes.NS_REFERENCE);
    else namespace.drop();
    return qualified;
  }

  /** A class name, or "static", "array", "callable" where a type or class is named. */
  public static void parseClassReference(PhpPsiBuilder builder) {
    PsiBuilder.Marker reference = builder.mark();
    // These keywords make up the whole reference; no qualified name follows them.
    if (builder.compare(kwSTATIC) || builder.compare(kwARRAY) || builder.compare(kwCALLABLE)) {
      builder.advanceLexer();
    }
    else if (isNameStart(builder)) {
      parseQualifiedName(builder);
    }
    else {
      builder.error(PhpParserErrors.expected("Class name"));
    }
    // The node is done even after an error, so callers always get a CLASS_REFERENCE.
    reference.done(PhpElementTypes.CLASS_REFERENCE);
  }

  /** A declared name: an identifier, or a keyword used as one (a method or constant may be named "list"). */
  public static void parseDeclaredName(PhpPsiBuilder builder) {
    // The remap must come before match, which only accepts IDENTIFIER.
    if (builder.compare(tsKEYWORDS)) builder.getBuilder().remapCurrentToken(IDENTIFIER);
    builder.match(IDENTIFIER, "Name");
  }
}
