// Stand-in for the platform's WhiteSpaceFormattingStrategyAdapter: a language's word on which of its nodes the formatter
// may treat as white space (registered as lang.whiteSpaceFormattingStrategy); by default none.
package com.intellij.psi.formatter;

import com.intellij.lang.ASTNode;

public class WhiteSpaceFormattingStrategyAdapter {
  public boolean containsWhitespacesOnly(ASTNode node) {
    return false;
  }
}
