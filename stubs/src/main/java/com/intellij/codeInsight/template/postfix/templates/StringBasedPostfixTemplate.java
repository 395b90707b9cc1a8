// Stand-in for the platform's StringBasedPostfixTemplate: the chosen expression's statement gives way to a live
// template (`echo $expr$;$END$`) whose $expr$ is the expression's text.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public abstract class StringBasedPostfixTemplate extends PostfixTemplateWithExpressionSelector {
  public StringBasedPostfixTemplate(String name, String example, PostfixTemplateExpressionSelector selector,
                                    PostfixTemplateProvider provider) {
    super(null, name, example, selector, provider);
  }

  public abstract String getTemplateString(PsiElement element);

  public void setVariables(Template template, PsiElement element) {
  }

  protected PsiElement getElementToRemove(PsiElement expr) {
    return expr;
  }

  @Override
  protected void expandForChooseExpression(PsiElement expr, Editor editor) {
    String templateString = getTemplateString(expr);
    // A null template string just stops here, whereas the platform shows an error hint.
    if (templateString == null) return;
    // The platform also marks this template to be reformatted after expansion; this stub does not.
    Template template = new TemplateImpl("", templateString, "");
    template.addVariable("expr", new ConstantNode(expr.getText()), null, false);
    setVariables(template, expr);
    TextRange removed = getElementToRemove(expr).getTextRange();
    editor.getDocument().deleteString(removed.getStartOffset(), removed.getEndOffset());
    editor.getCaretModel().moveToOffset(removed.getStartOffset());
    TemplateManager.getInstance(expr.getProject()).startTemplate(editor, template);
  }
}
