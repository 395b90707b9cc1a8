// Stand-in for the platform's SliceUsage: a node of a data-flow slice, an element a value flows through; its children
// are the elements the value comes from (dataFlowToThis) or goes to, each once, as the language's subclass finds them.
// Its text is the element's line number, then the text of its line.
package com.intellij.slicer;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.TextChunk;
import com.intellij.usages.UsageInfo2UsageAdapter;
import com.intellij.util.Processor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SliceUsage extends UsageInfo2UsageAdapter {
  private final SliceUsage myParent;
  public final SliceAnalysisParams params;

  protected SliceUsage(PsiElement element, SliceUsage parent) {
    super(new UsageInfo(element));
    myParent = parent;
    params = parent.params;
  }

  protected SliceUsage(PsiElement element, SliceAnalysisParams params) {
    super(new UsageInfo(element));
    myParent = null;
    this.params = params;
  }

  public SliceUsage getParent() {
    return myParent;
  }

  public AnalysisScope getScope() {
    return params.scope;
  }

  /** Hands the processor each child once (by element and range); false when the processor stopped. */
  public boolean processChildren(Processor<? super SliceUsage> processor) {
    PsiElement element = getElement();
    if (element == null) return true;
    Set<List<Object>> seen = new HashSet<>();
    boolean[] stopped = {false};
    Processor<SliceUsage> unique = usage -> {
      PsiElement child = usage.getElement();
      if (child != null && !seen.add(List.of(child, child.getTextRange()))) return true;
      stopped[0] = !processor.process(usage);
      return !stopped[0];
    };
    if (params.dataFlowToThis) processUsagesFlownDownTo(element, unique);
    else processUsagesFlownFromThe(element, unique);
    return !stopped[0];
  }

  /** Hands on where the element's value flows (none, unless the language's node finds some). */
  protected void processUsagesFlownFromThe(PsiElement element, Processor<? super SliceUsage> uniqueProcessor) {
  }

  /** Hands on the values that flow to the element (none, unless the language's node finds some). */
  protected void processUsagesFlownDownTo(PsiElement element, Processor<? super SliceUsage> uniqueProcessor) {
  }

  protected abstract SliceUsage copy();

  public TextChunk[] getText() {
    return computeText();
  }

  protected TextChunk[] computeText() {
    PsiElement element = getElement();
    if (element == null) return TextChunk.EMPTY_ARRAY;
    Document document = PsiDocumentManager.getInstance(element.getProject()).getDocument(element.getContainingFile());
    int line = document.getLineNumber(element.getTextRange().getStartOffset());
    String text = document.getText().substring(document.getLineStartOffset(line), document.getLineEndOffset(line)).trim();
    return new TextChunk[]{new TextChunk(new TextAttributes(), String.valueOf(line + 1)), new TextChunk(new TextAttributes(), text)};
  }
}
