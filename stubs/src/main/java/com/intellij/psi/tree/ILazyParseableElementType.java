// Stand-in for the platform's ILazyParseableElementType: a node type whose contents are parsed from its text
// with its language's parser (here right away, when the tree is built).
package com.intellij.psi.tree;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.PsiParser;
import com.intellij.openapi.project.Project;

public class ILazyParseableElementType extends IElementType implements ILazyParseableElementTypeBase {
  public ILazyParseableElementType(String debugName, Language language) {
    super(debugName, language);
  }

  public ILazyParseableElementType(String debugName, Language language, boolean register) {
    super(debugName, language, register);
  }

  /** Parses the text of the chameleon node with its language's parser and returns the first child of the built tree. */
  @Override
  public ASTNode parseContents(ASTNode chameleon) {
    // Always null here; the platform passes the chameleon's project to lexer and parser.
    Project project = null;
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(getLanguage());
    PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(definition, definition.createLexer(project), chameleon.getChars());
    PsiParser parser = definition.createParser(project);
    return parser.parse(this, builder).getFirstChildNode();
  }
}
