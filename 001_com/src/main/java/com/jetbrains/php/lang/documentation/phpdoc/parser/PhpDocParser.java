package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Parses a doc comment: its description and its tags, each tag from its name to the end of its line, with
 * the types, variables, properties and methods its value names.
 */
public class PhpDocParser implements PsiParser, PhpDocTokenTypes, PhpDocElementTypes {
  /**
   * A tag ends at the next tag's name, at a leading asterisk (the end of its line) or at the
   * comment's end.
   */
  private static final TokenSet TAG_END = TokenSet.create(DOC_TAG_NAME, DOC_LEADING_ASTERISK, DOC_COMMENT_END);
  private static final Pattern TOOL_PARAM_TAG = Pattern.compile("@[a-z]+-(param|var)");
  /** Tags whose value is a type (the generic ones with their arguments: "@extends Base<int>"), besides the typed kinds. */
  private static final Set<String> TYPED_TAGS = Set.of("@global", "@extends", "@implements", "@use", "@template-extends",
                                                       "@template-implements", "@template-use");
  private static final Set<String> REFERENCE_TAGS = Set.of("@see", "@link", "@covers", "@coversDefaultClass", "@uses", "@used-by");
  /**
   * The tokens a code reference may be made of; a run of them ends at the first whitespace.
   */
  private static final TokenSet REFERENCE_PARTS = TokenSet.create(DOC_IDENTIFIER, PhpTokenTypes.NAMESPACE_RESOLUTION, DOC_STATIC, DOC_LAB,
                                                                  DOC_RAB, DOC_LPAREN, DOC_RPAREN);

  @Override
  public ASTNode parse(IElementType root, PsiBuilder builder) {
    PsiBuilder.Marker rootMarker = builder.mark();
    // Text outside tags stays as plain tokens of the root. Each pass moves at least one token on,
    // so the loop ends.
    while (!builder.eof()) {
      if (builder.getTokenType() == DOC_TAG_NAME) parseTag(builder);
      else builder.advanceLexer();
    }
    rootMarker.done(root);
    return builder.getTreeBuilt();
  }

  private static boolean atTagEnd(PsiBuilder builder) {
    return builder.eof() || TAG_END.contains(builder.getTokenType());
  }

  /** The end of a tag: an inline one also ends at its "}". */
  private static boolean atTagEnd(PsiBuilder builder, boolean inline) {
    return atTagEnd(builder) || inline && builder.getTokenType() == DOC_RBRACE;
  }

  private static void parseTag(PsiBuilder builder) {
    // an inline tag ("{@inheritDoc}", "{@link Foo}") ends before its "}", which stays beside it
    boolean inline = builder.rawLookup(-1) == DOC_LBRACE;
    PsiBuilder.Marker tag = builder.mark();
    String name = builder.getTokenText();
    // the method tag's PSI finds its name as the identifier among its children (its method's name is deeper)
    if ("@method".equals(name)) builder.remapCurrentToken(PhpTokenTypes.IDENTIFIER);
    builder.advanceLexer();
    IElementType tagType = switch (name) {
      case "@param", "@var", "@type" -> phpDocParam;
      case "@return" -> phpDocReturn;
      case "@throws" -> phpDocThrows;
      case "@mixin" -> phpDocMixin;
      case "@method" -> phpDocSpecialTag;
      // a tool's own "@psalm-param", "@phpstan-var" ... read like the plain tags
      default -> TOOL_PARAM_TAG.matcher(name).matches() ? phpDocParam : phpDocTag;
    };
    // Template and reference tags are checked only among the plain tags; the named kinds above
    // never reach these branches.
    if (tagType == phpDocTag && isTemplateTag(name)) {
      parseTemplate(builder);
    }
    else if (tagType == phpDocTag && REFERENCE_TAGS.contains(name)) {
      parseReferenceValue(builder);
    }
    else if (tagType == phpDocSpecialTag) {
      // "static" is a modifier only when "(" does not follow; in "@method static()" it is the
      // method's name.
      if (builder.getTokenType() == DOC_IDENTIFIER && "static".equals(builder.getTokenText()) && builder.lookAhead(1) != DOC_LPAREN) {
        builder.advanceLexer();
      }
      parseMethod(builder);
    }
    else if (tagType != phpDocTag || name.startsWith("@property") || TYPED_TAGS.contains(name) || name.startsWith("@psalm-") || name.startsWith("@phpstan-")) {
      // "@var $x Foo": a variable's type may come after it
      boolean variableFirst = (name.endsWith("var") || name.equals("@type")) && builder.getTokenType() == DOC_VARIABLE;
      // parseType consumes nothing when no type starts here, so a tag with only a variable still
      // gets its variable node.
      if (!variableFirst) parseType(builder);
      // a by-reference or variadic parameter: "&$x", "...$args"
      while (builder.getTokenType() == DOC_AMPERSAND || builder.getTokenType() == DOC_DOT) builder.advanceLexer();
      if (builder.getTokenType() == DOC_VARIABLE) {
        PsiBuilder.Marker variable = builder.mark();
        builder.advanceLexer();
        variable.done(name.startsWith("@property") ? phpDocProperty : phpDocVariable);
      }
      if (variableFirst) parseType(builder);
    }
    if (!atTagEnd(builder, inline)) {
      // the rest of the line: the tag's value (its description, a data provider's name ...)
      PsiBuilder.Marker value = builder.mark();
      while (!atTagEnd(builder, inline)) builder.advanceLexer();
      value.done(phpDocTagValue);
    }
    tag.done(tagType);
  }

  /**
   * The value of a tag that names code or a URL: "Class::member" (with its namespace, "::member()" or
   * "::<public>") is a phpDocRef; a URL, or a member of the covered class ("::name"), is a phpDocTagValue.
   */
  private static void parseReferenceValue(PsiBuilder builder) {
    IElementType first = builder.getTokenType();
    // Any other start leaves the whole value to the rest-of-line node in parseTag.
    if (first != DOC_URL && first != DOC_STATIC && first != DOC_IDENTIFIER && first != PhpTokenTypes.NAMESPACE_RESOLUTION) return;
    PsiBuilder.Marker value = builder.mark();
    if (first == DOC_URL) {
      builder.advanceLexer();
      value.done(phpDocTagValue);
      return;
    }
    if (first != DOC_STATIC) parseNamespacePart(builder);
    do {
      builder.advanceLexer();
    }
    while (REFERENCE_PARTS.contains(builder.getTokenType()) && builder.rawLookup(-1) != WHITE_SPACE);
    value.done(first == DOC_STATIC ? phpDocTagValue : phpDocRef);
  }

  /** "@template", "@template-covariant", "@template-contravariant", maybe with a tool's prefix ("@psalm-template"). */
  private static boolean isTemplateTag(String name) {
    return name.endsWith("template") || name.endsWith("template-covariant") || name.endsWith("template-contravariant");
  }

  /** "T", maybe with its bound: "T of Foo" or "T as Foo". */
  private static void parseTemplate(PsiBuilder builder) {
    if (builder.getTokenType() != DOC_IDENTIFIER) return;
    PsiBuilder.Marker parameter = builder.mark();
    builder.advanceLexer();
    parameter.done(phpDocTemplate);
    if (builder.getTokenType() == DOC_IDENTIFIER && ("of".equals(builder.getTokenText()) || "as".equals(builder.getTokenText()))) {
      builder.advanceLexer();
      parseType(builder);
    }
  }

  /**
   * "[static] type name(params)": the return type, then the method, whose name and parameters are the PHP
   * element types a method's PSI reads (an identifier, a parameter list of parameters with their types in
   * phpDocMethodType nodes of class references, and variables).
   */
  private static void parseMethod(PsiBuilder builder) {
    boolean typeStart = builder.getTokenType() == DOC_IDENTIFIER || builder.getTokenType() == PhpTokenTypes.NAMESPACE_RESOLUTION
                        || builder.getTokenType() == DOC_QUESTION_MARK;
    // A lone name before "(" is the method's name, not its return type, as in "@method foo()".
    if (typeStart && builder.lookAhead(1) != DOC_LPAREN) parseMethodReturnType(builder);
    if (builder.getTokenType() != DOC_IDENTIFIER) return;
    PsiBuilder.Marker method = builder.mark();
    builder.remapCurrentToken(PhpTokenTypes.IDENTIFIER);
    builder.advanceLexer();
    if (builder.getTokenType() == DOC_LPAREN) {
      builder.advanceLexer();
      PsiBuilder.Marker list = builder.mark();
      while (!atTagEnd(builder) && builder.getTokenType() != DOC_RPAREN) {
        PsiBuilder.Marker parameter = builder.mark();
        if (builder.getTokenType() != DOC_VARIABLE) parseMethodParameterType(builder);
        // A default value ("= 5") stays as tokens of its parameter.
        while (!atTagEnd(builder) && builder.getTokenType() != DOC_COMMA && builder.getTokenType() != DOC_RPAREN) {
          if (builder.getTokenType() == DOC_VARIABLE) builder.remapCurrentToken(PhpTokenTypes.VARIABLE);
          builder.advanceLexer();
        }
        // "()" runs no pass and gives an empty parameter list.
        parameter.done(PhpElementTypes.NOT_PROMOTED_PARAMETER);
        if (builder.getTokenType() == DOC_COMMA) builder.advanceLexer();
      }
      list.done(PhpElementTypes.PARAMETER_LIST);
      if (builder.getTokenType() == DOC_RPAREN) builder.advanceLexer();
    }
    method.done(phpDocMethod);
  }

  /**
   * A method's return type as the method tag reads it: each name of "A|B[]" its own phpDocMethodType of a class
   * reference, with its arguments and "[]".
   */
  private static void parseMethodReturnType(PsiBuilder builder) {
    do {
      if (builder.getTokenType() == DOC_QUESTION_MARK) builder.advanceLexer();
      if (builder.getTokenType() != DOC_IDENTIFIER && builder.getTokenType() != PhpTokenTypes.NAMESPACE_RESOLUTION) return;
      PsiBuilder.Marker type = builder.mark();
      parseClassReference(builder);
      if (builder.getTokenType() == DOC_LAB) parseAttributeList(builder, true);
      while (builder.getTokenType() == DOC_LBRACKET && builder.lookAhead(1) == DOC_RBRACKET) {
        builder.advanceLexer();
        builder.advanceLexer();
      }
      type.done(phpDocMethodType);
    }
    while (builder.getTokenType() == DOC_PIPE && advance(builder));
  }

  /** A class name of a method tag's type ("\A\B"), its last name an identifier, as a class reference. */
  private static void parseClassReference(PsiBuilder builder) {
    PsiBuilder.Marker reference = builder.mark();
    parseNamespacePart(builder);
    if (builder.getTokenType() == DOC_IDENTIFIER) {
      builder.remapCurrentToken(PhpTokenTypes.IDENTIFIER);
      builder.advanceLexer();
    }
    reference.done(PhpElementTypes.CLASS_REFERENCE);
  }

  /** A parameter's type: its names as class references, joined by "|", in a phpDocMethodType node. */
  private static void parseMethodParameterType(PsiBuilder builder) {
    PsiBuilder.Marker type = builder.mark();
    boolean any = false;
    do {
      if (builder.getTokenType() == DOC_QUESTION_MARK) builder.advanceLexer();
      if (builder.getTokenType() != DOC_IDENTIFIER && builder.getTokenType() != PhpTokenTypes.NAMESPACE_RESOLUTION) break;
      parseClassReference(builder);
      any = true;
    }
    // An "&" before a variable marks a by-reference parameter, so it is kept out of the type.
    while ((builder.getTokenType() == DOC_PIPE || builder.getTokenType() == DOC_AMPERSAND && builder.lookAhead(1) != DOC_VARIABLE)
           && advance(builder));
    // With no name the marker is dropped, so a bare "$x" or "...$args" has no type node.
    if (any) type.done(phpDocMethodType);
    else type.drop();
  }

  /** A type: names (each a phpDocType, with generic arguments, shapes and "[]") joined by "|" or "&", maybe nullable. */
  private static void parseType(PsiBuilder builder) {
    do {
      if (builder.getTokenType() == DOC_QUESTION_MARK) builder.advanceLexer();
      if (builder.getTokenType() == DOC_LPAREN) {
        // "(A|B)[]": a group is a type of the types inside it
        PsiBuilder.Marker group = builder.mark();
        parseParenthesized(builder);
        parseArrayDimensions(builder);
        group.done(phpDocType);
        // continue jumps to the loop's condition, so "(A|B)[]|C" goes on after the group.
        continue;
      }
      // "$this" names a type too (the object the method is called on)
      boolean self = builder.getTokenType() == DOC_VARIABLE && "$this".equals(builder.getTokenText());
      if (!self && builder.getTokenType() != DOC_IDENTIFIER && builder.getTokenType() != PhpTokenTypes.NAMESPACE_RESOLUTION) return;
      PsiBuilder.Marker type = builder.mark();
      parseNamespacePart(builder);
      // Null after a namespace with no name following it; then no signature is read.
      String name = builder.getTokenType() == DOC_IDENTIFIER || self ? builder.getTokenText() : null;
      if (name != null) builder.advanceLexer();
      // A "{" followed by a tag name opens an inline tag ("Foo {@see Bar}"), not a shape.
      if (builder.getTokenType() == DOC_LAB || builder.getTokenType() == DOC_LBRACE && builder.lookAhead(1) != DOC_TAG_NAME) {
        // For "int" the parts stay tokens, so bounds such as "0" and "max" are not read as types.
        parseAttributeList(builder, !"int".equals(name));
      }
      // Only a "(" right after the name opens a signature; "Foo (text)" keeps its parentheses out
      // of the type.
      if (name != null && builder.getTokenType() == DOC_LPAREN && builder.rawLookup(-1) != WHITE_SPACE) {
        // a callable's signature: "callable(int, string): void"
        parseParenthesized(builder);
        if (builder.getTokenType() == DOC_TEXT && ":".equals(builder.getTokenText())) {
          builder.advanceLexer();
          parseType(builder);
        }
      }
      parseArrayDimensions(builder);
      type.done(phpDocType);
    }
    while ((builder.getTokenType() == DOC_PIPE || builder.getTokenType() == DOC_AMPERSAND) && advance(builder));
  }

  /**
   * "(...)": the types inside, and the tokens between them, up to the closing parenthesis on the tag's line. In a
   * conditional type ("($x is int ? A : B)") the variable and "is" stay tokens.
   */
  private static void parseParenthesized(PsiBuilder builder) {
    builder.advanceLexer();
    boolean conditional = builder.getTokenType() == DOC_VARIABLE;
    while (!atTagEnd(builder) && builder.getTokenType() != DOC_RPAREN) {
      int before = builder.getCurrentOffset();
      if (!conditional || !"is".equals(builder.getTokenText())) parseType(builder);
      // If nothing was consumed, skipping one token keeps the loop moving.
      if (builder.getCurrentOffset() == before) builder.advanceLexer();
    }
    if (builder.getTokenType() == DOC_RPAREN) builder.advanceLexer();
  }

  private static void parseArrayDimensions(PsiBuilder builder) {
    while (builder.getTokenType() == DOC_LBRACKET && builder.lookAhead(1) == DOC_RBRACKET) {
      builder.advanceLexer();
      builder.advanceLexer();
    }
  }

  /** The "\A\B\" of a qualified name, as a namespace reference. */
  private static void parseNamespacePart(PsiBuilder builder) {
    PsiBuilder.Marker namespace = builder.mark();
    boolean qualified = false;
    // An identifier belongs to the namespace only when "\" follows it, so the last name is left to
    // the caller.
    while (builder.getTokenType() == PhpTokenTypes.NAMESPACE_RESOLUTION
           || builder.getTokenType() == DOC_IDENTIFIER && builder.lookAhead(1) == PhpTokenTypes.NAMESPACE_RESOLUTION) {
      builder.advanceLexer();
      qualified = true;
    }
    if (qualified) namespace.done(PhpElementTypes.NS_REFERENCE);
    else namespace.drop();
  }

  private static boolean advance(PsiBuilder builder) {
    builder.advanceLexer();
    return true;
  }

  /**
   * A type's "<...>" arguments or "{...}" shape, as the phpDocAttributeList its readers walk: the brackets, the
   * arguments and values as phpDocTypes, and between them the commas and a shape's keys ("name?:", "0:", "'a':")
   * as tokens. The bounds of "int<0, max>" stay tokens. A shape may go on over the next lines.
   */
  private static void parseAttributeList(PsiBuilder builder, boolean typesInside) {
    PsiBuilder.Marker list = builder.mark();
    IElementType close = builder.getTokenType() == DOC_LAB ? DOC_RAB : DOC_RBRACE;
    boolean shape = close == DOC_RBRACE;
    builder.advanceLexer();
    // Unlike atTagEnd this does not stop at a leading asterisk or a tag name, so a shape can span
    // lines. The comment's end still stops it.
    while (!builder.eof() && builder.getTokenType() != close && builder.getTokenType() != DOC_COMMENT_END) {
      IElementType token = builder.getTokenType();
      // A key is a name or string followed by a text token (the ":") or by "?" and then one.
      boolean key = shape && (token == DOC_IDENTIFIER || token == DOC_STRING) &&
                    (builder.lookAhead(1) == DOC_TEXT || builder.lookAhead(1) == DOC_QUESTION_MARK && builder.lookAhead(2) == DOC_TEXT);
      int before = builder.getCurrentOffset();
      if (typesInside && !key && (token == DOC_IDENTIFIER || token == PhpTokenTypes.NAMESPACE_RESOLUTION || token == DOC_QUESTION_MARK)) {
        parseType(builder);
      }
      // A token that starts no type is skipped on its own, so every pass moves on.
      if (builder.getCurrentOffset() == before) builder.advanceLexer();
    }
    if (builder.getTokenType() == close) builder.advanceLexer();
    list.done(phpDocAttributeList);
  }
}
