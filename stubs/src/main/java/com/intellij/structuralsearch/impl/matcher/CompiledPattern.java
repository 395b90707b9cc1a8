// Stand-in for structural search's CompiledPattern: the handlers of a pattern's nodes (kept on the node, else the
// variables' by their text).
package com.intellij.structuralsearch.impl.matcher;

import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.structuralsearch.impl.matcher.handlers.MatchingHandler;
import com.intellij.structuralsearch.impl.matcher.handlers.SubstitutionHandler;

import java.util.HashMap;
import java.util.Map;

public class CompiledPattern {
  public static final Key<MatchingHandler> HANDLER_KEY = Key.create("structural search handler");

  private final Map<String, MatchingHandler> myHandlers = new HashMap<>();

  public MatchingHandler getHandler(String name) {
    return myHandlers.get(name);
  }

  public MatchingHandler getHandlerSimple(PsiElement element) {
    MatchingHandler handler = element.getUserData(HANDLER_KEY);
    return handler != null ? handler : myHandlers.get(element.getText());
  }

  public void setHandler(String name, MatchingHandler handler) {
    myHandlers.put(name, handler);
  }

  /** Whether the element is a variable of the pattern. */
  public boolean isTypedVar(PsiElement element) {
    return element != null && getHandlerSimple(element) instanceof SubstitutionHandler;
  }

  /** Whether the element's text, blanks aside, is a variable of the pattern. */
  public boolean isRealTypedVar(PsiElement element) {
    return element != null && getHandler(element.getText().trim()) instanceof SubstitutionHandler;
  }
}
