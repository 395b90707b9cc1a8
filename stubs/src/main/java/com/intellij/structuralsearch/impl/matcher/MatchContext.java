// Stand-in for structural search's MatchContext: the pattern being matched, the variables bound so far and the
// elements each scope of the match took.
package com.intellij.structuralsearch.impl.matcher;

import com.intellij.psi.PsiElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatchContext {
  private final CompiledPattern myPattern;
  private final Map<String, String> myBindings = new HashMap<>();
  private final Deque<List<PsiElement>> myResults = new ArrayDeque<>(List.of(new ArrayList<>()));

  public MatchContext(CompiledPattern pattern) {
    myPattern = pattern;
  }

  public CompiledPattern getPattern() {
    return myPattern;
  }

  /** The variables bound so far, to the text each took. */
  public Map<String, String> getBindings() {
    return myBindings;
  }

  /** Starts a scope of the match: the elements matched in it are kept apart. */
  public void pushResult() {
    myResults.push(new ArrayList<>());
  }

  /** Ends the scope begun last: its elements, with the one it stands for, go to the scope around it. */
  public void popResult(PsiElement scope) {
    List<PsiElement> elements = myResults.size() > 1 ? myResults.pop() : new ArrayList<>();
    myResults.peek().addAll(elements);
    myResults.peek().add(scope);
  }

  /** The elements the match took so far. */
  public List<PsiElement> getResult() {
    return myResults.peekLast();
  }
}
