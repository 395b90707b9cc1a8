// Stand-in for the platform's DefaultWordCompletionFilter: words are offered in comments and string literals, the
// tokens of the language's parser definition.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public class DefaultWordCompletionFilter implements WordCompletionElementFilter {
  @Override
  public boolean isWordCompletionEnabledIn(IElementType element) {
    ParserDefinition definition = element == null ? null : LanguageParserDefinitions.INSTANCE.forLanguage(element.getLanguage());
    return definition != null && (definition.getCommentTokens().contains(element) || definition.getStringLiteralElements().contains(element));
  }
}
