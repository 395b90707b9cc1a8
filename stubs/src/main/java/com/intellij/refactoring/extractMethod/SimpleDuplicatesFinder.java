// Stand-in for the platform's SimpleDuplicatesFinder: finds code that matches extracted code up to the names of its input
// and output variables: the same tree shape and token texts, a variable of the pattern matching any expression of the
// duplicate (the same one wherever the variable recurs).
package com.intellij.refactoring.extractMethod;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.AbstractVariableData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleDuplicatesFinder {
  private final List<PsiElement> myPattern = new ArrayList<>();
  private final Set<String> myParameters = new HashSet<>();
  private final Collection<String> myOutputVariables;
  private final Set<PsiElement> myAnnotated = new HashSet<>();
  private PsiElement myReplacement;

  public SimpleDuplicatesFinder(PsiElement start, PsiElement end, Collection<String> outputVariables, AbstractVariableData[] variableData) {
    for (PsiElement e = start; e != null; e = e.getNextSibling()) {
      if (isSignificant(e)) myPattern.add(e);
      if (e == end) break;
    }
    for (AbstractVariableData data : variableData) {
      if (data.passAsParameter) myParameters.add(data.originalName);
    }
    myOutputVariables = outputVariables;
  }

  public void setReplacement(PsiElement replacement) {
    myReplacement = replacement;
  }

  /** Marks the pattern so that it is not found as its own duplicate. */
  protected void annotatePattern() {
    myAnnotated.addAll(myPattern);
  }

  protected void deannotatePattern() {
    myAnnotated.clear();
  }

  protected boolean isVariable(PsiElement element) {
    return false;
  }

  public List<SimpleMatch> findDuplicates(List<? extends PsiElement> scope, PsiElement generatedMethod) {
    annotatePattern();
    List<SimpleMatch> result = new ArrayList<>();
    if (scope != null) {
      for (PsiElement root : scope) {
        if (root == null) continue;
        List<PsiElement> candidates = new ArrayList<>();
        candidates.add(root);
        candidates.addAll(PsiTreeUtil.findChildrenOfType(root, PsiElement.class));
        for (PsiElement candidate : candidates) {
          if (PsiTreeUtil.isAncestor(generatedMethod, candidate, false) || myReplacement != null && PsiTreeUtil.isAncestor(myReplacement, candidate, false)) {
            continue;
          }
          if (isInsideMatch(result, candidate)) continue;
          SimpleMatch match = isDuplicateFragment(candidate);
          if (match != null) result.add(match);
        }
      }
    }
    deannotatePattern();
    return result;
  }

  private static boolean isInsideMatch(List<SimpleMatch> matches, PsiElement candidate) {
    for (SimpleMatch match : matches) {
      int offset = candidate.getTextRange().getStartOffset();
      if (match.getStartElement().getContainingFile() == candidate.getContainingFile()
          && offset >= match.getStartElement().getTextRange().getStartOffset() && offset < match.getEndElement().getTextRange().getEndOffset()) {
        return true;
      }
    }
    return false;
  }

  public SimpleMatch isDuplicateFragment(PsiElement candidate) {
    if (myPattern.isEmpty()) return null;
    for (PsiElement element : myAnnotated) {
      if (PsiTreeUtil.isAncestor(element, candidate, false)) return null;
    }
    List<PsiElement> candidates = new ArrayList<>();
    for (PsiElement e = candidate; e != null && candidates.size() < myPattern.size(); e = e.getNextSibling()) {
      if (isSignificant(e)) candidates.add(e);
    }
    if (candidates.size() < myPattern.size()) return null;
    Map<String, String> parameters = new HashMap<>();
    String[] output = new String[1];
    for (int i = 0; i < myPattern.size(); i++) {
      if (!matches(myPattern.get(i), candidates.get(i), parameters, output)) return null;
    }
    SimpleMatch match = new SimpleMatch(candidates.get(0), candidates.get(candidates.size() - 1));
    parameters.forEach((name, value) -> {
      if (!name.equals(value)) match.getChangedParameters().put(name, value);
    });
    match.setChangedOutput(output[0]);
    return match;
  }

  private boolean matches(PsiElement pattern, PsiElement candidate, Map<String, String> parameters, String[] output) {
    if (isVariable(pattern)) {
      String name = pattern.getText();
      if (myParameters.contains(name)) {
        String bound = parameters.putIfAbsent(name, candidate.getText());
        return bound == null || bound.equals(candidate.getText());
      }
      if (myOutputVariables.contains(name) && isVariable(candidate)) {
        if (!name.equals(candidate.getText())) {
          if (output[0] != null && !output[0].equals(candidate.getText())) return false;
          output[0] = candidate.getText();
        }
        return true;
      }
    }
    if (pattern.getClass() != candidate.getClass() || pattern.getNode().getElementType() != candidate.getNode().getElementType()) return false;
    List<PsiElement> patternChildren = significantChildren(pattern);
    List<PsiElement> candidateChildren = significantChildren(candidate);
    if (patternChildren.isEmpty() && candidateChildren.isEmpty()) return pattern.getText().equals(candidate.getText());
    if (patternChildren.size() != candidateChildren.size()) return false;
    for (int i = 0; i < patternChildren.size(); i++) {
      if (!matches(patternChildren.get(i), candidateChildren.get(i), parameters, output)) return false;
    }
    return true;
  }

  private static List<PsiElement> significantChildren(PsiElement element) {
    List<PsiElement> children = new ArrayList<>();
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (isSignificant(child)) children.add(child);
    }
    return children;
  }

  private static boolean isSignificant(PsiElement element) {
    return !(element instanceof PsiWhiteSpace) && !(element instanceof PsiComment) && element.getTextLength() > 0;
  }
}
