// Stand-in for the platform's CacheUtil: whether a token is a comment of its language (as its parser definition names).
package com.intellij.psi.impl.cache;

import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.psi.tree.IElementType;

public final class CacheUtil {
  private CacheUtil() {
  }

  public static boolean isInComments(IElementType tokenType) {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(tokenType.getLanguage());
    return definition != null && definition.getCommentTokens().contains(tokenType);
  }
}
