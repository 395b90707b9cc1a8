// Stand-in for the platform's PostfixTemplateExpressionSelector: which expressions before the caret a template may take.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.util.Consumer;

import java.util.List;

public interface PostfixTemplateExpressionSelector {
  boolean hasExpression(PsiElement context, Document copyDocument, int newOffset);

  List<PsiElement> getExpressions(PsiElement context, Document document, int offset);

  /** Hands the chosen expression on: where several fit, the first (the platform's chooser selects it first). */
  void expandForChooseExpression(PsiElement context, Editor editor, Consumer<? super PsiElement> callback);
}
