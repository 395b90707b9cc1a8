// Stand-in for the platform's TemplateBuilderImpl: makes a live template of an element's text in which some of its
// child elements become variables (with an expression for their value), ending after the element.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.Map;
import java.util.TreeMap;

public class TemplateBuilderImpl {
  private final PsiElement myContainer;
  private final Map<Integer, Replacement> myReplacements = new TreeMap<>();

  private record Replacement(TextRange range, Expression expression) {
  }

  public TemplateBuilderImpl(PsiElement container) {
    myContainer = container;
  }

  public void replaceElement(PsiElement element, Expression expression) {
    TextRange range = element.getTextRange().shiftLeft(myContainer.getTextRange().getStartOffset());
    myReplacements.put(range.getStartOffset(), new Replacement(range, expression));
  }

  /** The part of the element in the range (relative to the element) becomes a variable. */
  public void replaceElement(PsiElement element, TextRange rangeInElement, Expression expression) {
    TextRange range = rangeInElement.shiftRight(element.getTextRange().getStartOffset() - myContainer.getTextRange().getStartOffset());
    myReplacements.put(range.getStartOffset(), new Replacement(range, expression));
  }

  /** A template to be run over the text already in the editor, in place. */
  public Template buildInlineTemplate() {
    Template template = buildTemplate();
    template.setInlineRange(myContainer.getTextRange());
    return template;
  }

  public void replaceElement(PsiElement element, String replacementText) {
    replaceElement(element, new ConstantNode(replacementText));
  }

  public Template buildTemplate() {
    String text = myContainer.getText();
    Template template = new TemplateImpl("", "", "");
    int offset = 0;
    int index = 0;
    for (Replacement replacement : myReplacements.values()) {
      if (replacement.range().getStartOffset() < offset) continue;
      if (replacement.range().getStartOffset() > offset) template.addTextSegment(text.substring(offset, replacement.range().getStartOffset()));
      String name = "__Variable" + index++;
      template.addVariable(name, replacement.expression(), replacement.expression(), true);
      template.addVariableSegment(name);
      offset = replacement.range().getEndOffset();
    }
    if (offset < text.length()) template.addTextSegment(text.substring(offset));
    template.addEndVariable();
    return template;
  }
}
