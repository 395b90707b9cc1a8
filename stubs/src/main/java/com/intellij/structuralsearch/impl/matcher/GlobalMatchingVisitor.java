// Stand-in for structural search's GlobalMatchingVisitor: matches a pattern's tree against code, node by node, through
// the matching visitor of the pattern's language (which reads the element matched and writes the result here).
package com.intellij.structuralsearch.impl.matcher;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class GlobalMatchingVisitor {
  private final MatchContext myMatchContext;
  private final PsiElementVisitor myLanguageVisitor;
  private PsiElement myElement;
  private boolean myResult;

  public GlobalMatchingVisitor(MatchContext matchContext, Function<GlobalMatchingVisitor, PsiElementVisitor> languageVisitor) {
    myMatchContext = matchContext;
    myLanguageVisitor = languageVisitor.apply(this);
  }

  public MatchContext getMatchContext() {
    return myMatchContext;
  }

  /** The element the pattern node being visited is matched against. */
  public PsiElement getElement() {
    return myElement;
  }

  public boolean getResult() {
    return myResult;
  }

  public boolean setResult(boolean result) {
    return myResult = result;
  }

  /** Whether the pattern node matches the element; two absent nodes match. */
  public boolean match(PsiElement patternNode, PsiElement matchedNode) {
    if (patternNode == null || matchedNode == null) return patternNode == matchedNode;
    PsiElement element = myElement;
    boolean result = myResult;
    myElement = matchedNode;
    myResult = true;
    try {
      patternNode.accept(myLanguageVisitor);
      return myResult;
    }
    finally {
      myElement = element;
      myResult = result;
    }
  }

  /** An absent pattern node matches anything. */
  public boolean matchOptionally(PsiElement patternNode, PsiElement matchedNode) {
    return patternNode == null || match(patternNode, matchedNode);
  }

  /** Each pattern node matches the element in its place, none left over. */
  public boolean matchSequentially(PsiElement[] patternNodes, PsiElement[] matchedNodes) {
    // Each pattern node takes exactly one element here; the platform lets a variable with a count
    // take several or none.
    if (patternNodes.length != matchedNodes.length) return false;
    for (int i = 0; i < patternNodes.length; i++) {
      if (!match(patternNodes[i], matchedNodes[i])) return false;
    }
    return true;
  }

  /** The nodes from these on, each with its following siblings (white space aside). */
  public boolean matchSequentially(PsiElement patternNode, PsiElement matchedNode) {
    return matchSequentially(siblingsFrom(patternNode), siblingsFrom(matchedNode));
  }

  /** The children of the pattern node match the element's children in order. */
  public boolean matchSons(PsiElement patternNode, PsiElement matchedNode) {
    if (patternNode == null || matchedNode == null) return patternNode == matchedNode;
    return matchSequentially(patternNode.getFirstChild(), matchedNode.getFirstChild());
  }

  public boolean matchSonsOptionally(PsiElement patternNode, PsiElement matchedNode) {
    return patternNode == null || matchSons(patternNode, matchedNode);
  }

  /** Each pattern node matches an element of its own, in any order. */
  public boolean matchInAnyOrder(PsiElement[] patternNodes, PsiElement[] matchedNodes) {
    List<PsiElement> left = new ArrayList<>(Arrays.asList(matchedNodes));
    for (PsiElement patternNode : patternNodes) {
      PsiElement found = left.stream().filter(element -> match(patternNode, element)).findFirst().orElse(null);
      if (found == null) return false;
      left.remove(found);
    }
    return true;
  }

  public boolean matchText(PsiElement patternNode, PsiElement matchedNode) {
    if (patternNode == null || matchedNode == null) return patternNode == matchedNode;
    return matchText(patternNode.getText(), matchedNode.getText());
  }

  public boolean matchText(String patternText, String text) {
    return Objects.equals(patternText, text);
  }

  /** Ends the scope the language visitor began (MatchContext.pushResult) with the element it took for the pattern node. */
  public void scopeMatch(PsiElement patternNode, boolean typedVar, PsiElement matchNode) {
    if (typedVar && myMatchContext.getPattern().getHandlerSimple(patternNode) instanceof
                      com.intellij.structuralsearch.impl.matcher.handlers.SubstitutionHandler handler) {
      setResult(myResult && handler.handle(matchNode, myMatchContext));
    }
    myMatchContext.popResult(matchNode);
  }

  private static PsiElement[] siblingsFrom(PsiElement first) {
    List<PsiElement> siblings = new ArrayList<>();
    for (PsiElement element = first; element != null; element = element.getNextSibling()) {
      if (!(element instanceof PsiWhiteSpace)) siblings.add(element);
    }
    return siblings.toArray(PsiElement.EMPTY_ARRAY);
  }
}
