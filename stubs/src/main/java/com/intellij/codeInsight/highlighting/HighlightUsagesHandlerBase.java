// Stand-in for the platform's HighlightUsagesHandlerBase: what "highlight usages" marks for the element at the caret — it
// picks its targets, computes their read and write usages (text ranges) and hands them back; this host shows no editor,
// so the ranges are read from it (getReadUsages/getWriteUsages).
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Consumer;

import java.util.ArrayList;
import java.util.List;

public abstract class HighlightUsagesHandlerBase<T extends PsiElement> {
  protected final Editor myEditor;
  protected final PsiFile myFile;
  protected final List<TextRange> myReadUsages = new ArrayList<>();
  protected final List<TextRange> myWriteUsages = new ArrayList<>();

  protected HighlightUsagesHandlerBase(Editor editor, PsiFile file) {
    myEditor = editor;
    myFile = file;
  }

  /** Picks the targets (all of them, or one the user chooses), computes their usages and returns them. */
  public void highlightUsages() {
    List<T> targets = getTargets();
    if (targets == null) return;
    selectTargets(targets, selected -> computeUsages(selected));
  }

  public abstract List<T> getTargets();

  protected abstract void selectTargets(List<? extends T> targets, Consumer<? super List<? extends T>> selectionConsumer);

  public abstract void computeUsages(List<? extends T> targets);

  /** Marks the element's range (its name where it has one) as a read usage. */
  protected void addOccurrence(PsiElement element) {
    TextRange range = element.getTextRange();
    if (range != null) myReadUsages.add(range);
  }

  public List<TextRange> getReadUsages() {
    return myReadUsages;
  }

  public List<TextRange> getWriteUsages() {
    return myWriteUsages;
  }

  /** Whether the references of the targets are highlighted too. */
  public boolean highlightReferences() {
    return false;
  }

  /** The feature-usage id of this kind of highlighting; none by default. */
  public String getFeatureId() {
    return null;
  }
}
