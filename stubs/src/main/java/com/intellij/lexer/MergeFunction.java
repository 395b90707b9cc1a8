// Stand-in for the platform's MergeFunction: given the type of the token just passed, lets a merging lexer swallow
// the following tokens of the original lexer into it and names the type of the joined token.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;

@FunctionalInterface
public interface MergeFunction {
  /** Called with the original lexer already past the first token; advance it over the tokens to join. */
  IElementType merge(IElementType type, Lexer originalLexer);
}
