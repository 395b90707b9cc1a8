// Stand-in for the JavaScript plug-in's parser definition: a .js file is read as a flat run of tokens in which only the
// module imports are built: `import … 'module'` (an import declaration holding its module literal), `require('module')`
// and `import('module')` (a call holding its literal argument); every other string is a plain literal.
package com.intellij.lang.javascript;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.psi.impl.JSCallExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

public class JavascriptParserDefinition implements ParserDefinition {
  public static final IFileElementType FILE = new IFileElementType("JS_FILE", JavascriptLanguage.INSTANCE);
  public static final IElementType COMMENT = new IElementType("JS_COMMENT", JavascriptLanguage.INSTANCE);
  public static final IElementType STRING = new IElementType("JS_STRING", JavascriptLanguage.INSTANCE);
  public static final IElementType WORD = new IElementType("JS_WORD", JavascriptLanguage.INSTANCE);
  public static final IElementType PUNCTUATION = new IElementType("JS_PUNCTUATION", JavascriptLanguage.INSTANCE);
  public static final IElementType LITERAL = new IElementType("JS_LITERAL", JavascriptLanguage.INSTANCE);
  public static final IElementType CALL_EXPRESSION = new IElementType("JS_CALL_EXPRESSION", JavascriptLanguage.INSTANCE);
  public static final IElementType IMPORT_DECLARATION = new IElementType("ES6_IMPORT_DECLARATION", JavascriptLanguage.INSTANCE);

  @Override
  public Lexer createLexer(Project project) {
    return new FlexAdapter(new JavaScriptLexer());
  }

  @Override
  public PsiParser createParser(Project project) {
    return JavascriptParserDefinition::parse;
  }

  private static ASTNode parse(IElementType root, PsiBuilder builder) {
    PsiBuilder.Marker file = builder.mark();
    while (!builder.eof()) {
      String text = builder.getTokenText();
      if (builder.getTokenType() == WORD && (text.equals("import") || text.equals("require"))) {
        PsiBuilder.Marker statement = builder.mark();
        builder.advanceLexer();
        if ("(".equals(builder.getTokenText())) {
          builder.advanceLexer();
          if (builder.getTokenType() == STRING) literal(builder);
          if (")".equals(builder.getTokenText())) {
            builder.advanceLexer();
            // A call whose argument is not one string literal (require(x), require('a', b)) is
            // rolled back below and stays plain tokens here; the plug-in's parser builds every
            // call.
            statement.done(CALL_EXPRESSION);
            continue;
          }
        }
        else if (text.equals("import")) {
          while (!builder.eof() && builder.getTokenType() != STRING && !";".equals(builder.getTokenText())) builder.advanceLexer();
          if (builder.getTokenType() == STRING) literal(builder);
          if (";".equals(builder.getTokenText())) builder.advanceLexer();
          statement.done(IMPORT_DECLARATION);
          continue;
        }
        statement.rollbackTo();
        builder.advanceLexer();
      }
      else if (builder.getTokenType() == STRING) literal(builder);
      else builder.advanceLexer();
    }
    file.done(root);
    return builder.getTreeBuilt();
  }

  private static void literal(PsiBuilder builder) {
    PsiBuilder.Marker literal = builder.mark();
    builder.advanceLexer();
    literal.done(LITERAL);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return FILE;
  }

  @Override
  public TokenSet getCommentTokens() {
    return TokenSet.create(COMMENT);
  }

  @Override
  public TokenSet getStringLiteralElements() {
    return TokenSet.create(STRING);
  }

  @Override
  public PsiElement createElement(ASTNode node) {
    IElementType type = node.getElementType();
    if (type == LITERAL) return new JSLiteralExpressionImpl(node);
    if (type == CALL_EXPRESSION) return new JSCallExpressionImpl(node);
    // Every other node, an import declaration included, becomes a generic wrapper here; the
    // plug-in gives each its own element class, such as ES6ImportDeclaration.
    return new ASTWrapperPsiElement(node);
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    // A plain PsiFileBase here; the plug-in uses its own JavaScript file class, so checks for that
    // class fail on these files.
    return new PsiFileBase(viewProvider, JavascriptLanguage.INSTANCE) {
      @Override
      public String toString() {
        return "JSFile: " + getName();
      }
    };
  }
}
