// Stand-in for the platform's ScopeHighlighter: marks an element's range in an editor while a choice about it is made
// (the ranges marked are kept until dropped; the host paints no editor).
package com.intellij.codeInsight.unwrap;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

public class ScopeHighlighter {
  private final Editor myEditor;
  private final List<TextRange> myHighlighted = new ArrayList<>();

  public ScopeHighlighter(Editor editor) {
    myEditor = editor;
  }

  public Editor getEditor() {
    return myEditor;
  }

  /** Marks the scope element's range, the ranges of the elements to remove in it standing out. */
  public void highlight(PsiElement wholeAffected, List<? extends PsiElement> toExtract) {
    dropHighlight();
    myHighlighted.add(wholeAffected.getTextRange());
    for (PsiElement element : toExtract) myHighlighted.add(element.getTextRange());
  }

  public List<TextRange> getHighlightedRanges() {
    return List.copyOf(myHighlighted);
  }

  public void dropHighlight() {
    myHighlighted.clear();
  }
}
