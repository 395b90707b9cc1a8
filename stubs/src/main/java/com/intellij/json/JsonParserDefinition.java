// Stand-in for the platform's JSON parser definition: JSON files lexed, parsed and wrapped in the JSON PSI.
package com.intellij.json;

import com.intellij.json.psi.impl.JsonArrayImpl;
import com.intellij.json.psi.impl.JsonFileImpl;
import com.intellij.json.psi.impl.JsonLiteralImpl;
import com.intellij.json.psi.impl.JsonObjectImpl;
import com.intellij.json.psi.impl.JsonPropertyImpl;
import com.intellij.json.psi.impl.JsonStringLiteralImpl;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

public class JsonParserDefinition implements ParserDefinition {
  public static final IFileElementType FILE = new IFileElementType("JSON_FILE", JsonLanguage.INSTANCE);

  @Override
  public Lexer createLexer(Project project) {
    return new JsonLexer();
  }

  @Override
  public PsiParser createParser(Project project) {
    return new JsonParser();
  }

  @Override
  public IFileElementType getFileNodeType() {
    return FILE;
  }

  @Override
  public TokenSet getCommentTokens() {
    // No comment tokens here, in line with the lexer, while the platform's definition lists JSON's
    // line and block comments.
    return TokenSet.EMPTY;
  }

  @Override
  public TokenSet getStringLiteralElements() {
    return TokenSet.create(JsonElementTypes.DOUBLE_QUOTED_STRING);
  }

  @Override
  public PsiElement createElement(ASTNode node) {
    IElementType type = node.getElementType();
    if (type == JsonElementTypes.OBJECT) return new JsonObjectImpl(node);
    if (type == JsonElementTypes.ARRAY) return new JsonArrayImpl(node);
    if (type == JsonElementTypes.PROPERTY) return new JsonPropertyImpl(node);
    if (type == JsonElementTypes.STRING_LITERAL) return new JsonStringLiteralImpl(node);
    // Numbers, booleans and null all become one literal class here, while the platform gives each
    // of them its own.
    return new JsonLiteralImpl(node);
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    return new JsonFileImpl(viewProvider);
  }
}
