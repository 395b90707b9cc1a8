// Stand-in for structural search's SubstitutionHandler: a pattern variable ('name), bound to the text of the first
// element it matches; a later element matches it only with the same text.
package com.intellij.structuralsearch.impl.matcher.handlers;

import com.intellij.psi.PsiElement;
import com.intellij.structuralsearch.impl.matcher.MatchContext;

public class SubstitutionHandler extends MatchingHandler {
  private final String myName;

  public SubstitutionHandler(String name) {
    myName = name;
  }

  /** Binds the variable to the element, or checks it against the element it is bound to. */
  public boolean handle(PsiElement match, MatchContext context) {
    return handle(match, 0, match.getTextLength(), context);
  }

  /** The same for the part of the element's text from start to end. */
  public boolean handle(PsiElement match, int start, int end, MatchContext context) {
    String text = match.getText().substring(start, end);
    // Unlike the platform, no text pattern or count constraint is checked.
    String bound = context.getBindings().putIfAbsent(myName, text);
    return bound == null || bound.equals(text);
  }

  @Override
  public boolean match(PsiElement patternNode, PsiElement matchedNode, MatchContext context) {
    return handle(matchedNode, context);
  }
}
