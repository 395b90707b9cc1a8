// Stand-in for the platform's PostfixTemplatesUtils: surrounding an expression with a surrounder, and a user's template
// kept in the settings as an element with its live template's text (`<template text="…"/>`) and a topmost attribute.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.postfix.templates.editable.EditablePostfixTemplateWithMultipleExpressions;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jdom.Element;

public final class PostfixTemplatesUtils {
  private static final String TEMPLATE = "template";
  private static final String TEXT = "text";
  private static final String TOPMOST = "topmost";

  private PostfixTemplatesUtils() {
  }

  /** The range the surrounder gives back, or null where it does not apply to the expression. */
  public static TextRange surround(Surrounder surrounder, Editor editor, PsiElement expr) {
    PsiElement[] elements = {expr};
    return surrounder.isApplicable(elements) ? surrounder.surroundElements(expr.getProject(), editor, elements) : null;
  }

  public static TemplateImpl readExternalLiveTemplate(Element template, PostfixTemplateProvider provider) {
    Element liveTemplate = template.getChild(TEMPLATE);
    String text = liveTemplate == null ? null : liveTemplate.getAttributeValue(TEXT);
    // Only the text attribute is read, so the saved template's variables and options are dropped;
    // the platform reads the whole live template.
    return text == null ? null : new TemplateImpl("", text, "");
  }

  public static boolean readExternalTopmostAttribute(Element template) {
    return Boolean.parseBoolean(template.getAttributeValue(TOPMOST));
  }

  public static void writeExternalTemplate(PostfixTemplate template, Element parentElement) {
    if (!(template instanceof EditablePostfixTemplateWithMultipleExpressions<?> editable)) return;
    parentElement.setAttribute(TOPMOST, String.valueOf(editable.isUseTopmostExpression()));
    parentElement.addContent(new Element(TEMPLATE).setAttribute(TEXT, editable.getLiveTemplate().getString()));
  }
}
