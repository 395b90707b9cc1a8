// Stand-in for the platform's JSON parser: a file of values; an object of "name": value properties, an array of
// values, and literals, each separated by commas (a missing value or separator is an error, the rest still parsed).
package com.intellij.json;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;

import static com.intellij.json.JsonElementTypes.*;

public class JsonParser implements PsiParser {
  @Override
  public ASTNode parse(IElementType root, PsiBuilder builder) {
    PsiBuilder.Marker file = builder.mark();
    while (!builder.eof()) {
      if (!value(builder)) {
        PsiBuilder.Marker error = builder.mark();
        builder.advanceLexer();
        error.error("value expected");
      }
    }
    file.done(root);
    return builder.getTreeBuilt();
  }

  private static boolean value(PsiBuilder builder) {
    IElementType type = builder.getTokenType();
    if (type == L_CURLY) {
      container(builder, R_CURLY, OBJECT);
    }
    else if (type == L_BRACKET) {
      container(builder, R_BRACKET, ARRAY);
    }
    else if (type == DOUBLE_QUOTED_STRING || type == NUMBER || type == TRUE || type == FALSE || type == NULL) {
      PsiBuilder.Marker literal = builder.mark();
      builder.advanceLexer();
      literal.done(type == DOUBLE_QUOTED_STRING ? STRING_LITERAL : type == NUMBER ? NUMBER_LITERAL : type == NULL ? NULL_LITERAL : BOOLEAN_LITERAL);
    }
    else {
      return false;
    }
    return true;
  }

  /** An object or array: its items up to the closing bracket, separated by commas. */
  private static void container(PsiBuilder builder, IElementType closing, IElementType elementType) {
    PsiBuilder.Marker container = builder.mark();
    builder.advanceLexer();
    boolean first = true;
    while (!builder.eof() && builder.getTokenType() != closing) {
      if (!first) {
        if (builder.getTokenType() == COMMA) builder.advanceLexer();
        else builder.error("',' expected");
      }
      first = false;
      boolean item = elementType == OBJECT ? property(builder) : value(builder);
      if (!item) {
        PsiBuilder.Marker error = builder.mark();
        builder.advanceLexer();
        error.error(elementType == OBJECT ? "property expected" : "value expected");
      }
    }
    if (builder.getTokenType() == closing) builder.advanceLexer();
    else builder.error("'" + closing + "' expected");
    container.done(elementType);
  }

  private static boolean property(PsiBuilder builder) {
    // Only a double-quoted name starts a property here, while the platform's parser also takes a
    // single-quoted string or a bare identifier as the name.
    if (builder.getTokenType() != DOUBLE_QUOTED_STRING) return false;
    PsiBuilder.Marker property = builder.mark();
    value(builder);
    if (builder.getTokenType() == COLON) {
      builder.advanceLexer();
      if (!value(builder)) builder.error("value expected");
    }
    else {
      builder.error("':' expected");
    }
    property.done(PROPERTY);
    return true;
  }
}
