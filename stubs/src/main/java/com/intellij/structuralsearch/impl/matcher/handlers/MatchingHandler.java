// Stand-in for structural search's MatchingHandler: how a node of a compiled pattern matches an element.
package com.intellij.structuralsearch.impl.matcher.handlers;

import com.intellij.psi.PsiElement;
import com.intellij.structuralsearch.impl.matcher.MatchContext;

public abstract class MatchingHandler {
  /** Whether the pattern node this handler is for matches the element. */
  public abstract boolean match(PsiElement patternNode, PsiElement matchedNode, MatchContext context);
}
