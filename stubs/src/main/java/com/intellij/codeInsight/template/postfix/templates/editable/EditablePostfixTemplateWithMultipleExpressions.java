// Stand-in for the platform's EditablePostfixTemplateWithMultipleExpressions: a user's postfix template, a live template
// whose $EXPR$ is the chosen expression (the topmost one or any at the caret) that passes one of its conditions (any,
// when it has none); the expression gives way to the live template.
package com.intellij.codeInsight.template.postfix.templates.editable;

import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.List;
import java.util.Set;

public abstract class EditablePostfixTemplateWithMultipleExpressions<ConditionType extends PostfixTemplateExpressionCondition>
  extends PostfixTemplate {
  protected final TemplateImpl myLiveTemplate;
  protected final Set<? extends ConditionType> myExpressionConditions;
  protected final boolean myUseTopmostExpression;

  protected EditablePostfixTemplateWithMultipleExpressions(String templateId, String templateName, TemplateImpl liveTemplate,
                                                           String example, Set<? extends ConditionType> expressionConditions,
                                                           boolean useTopmostExpression, PostfixTemplateProvider provider) {
    super(templateId, templateName, example, provider);
    myLiveTemplate = liveTemplate;
    myExpressionConditions = expressionConditions;
    myUseTopmostExpression = useTopmostExpression;
  }

  public static TemplateImpl createTemplate(String templateText) {
    // This stub only builds the template, whereas the platform's createTemplate also marks it to
    // be reformatted after expansion and parses its segments.
    return new TemplateImpl("fakeKey", templateText, "");
  }

  public TemplateImpl getLiveTemplate() {
    return myLiveTemplate;
  }

  public boolean isUseTopmostExpression() {
    return myUseTopmostExpression;
  }

  protected abstract PsiElement getTopmostExpression(PsiElement element);

  protected abstract List<PsiElement> getExpressions(PsiElement context, Document document, int offset);

  @SuppressWarnings("unchecked")
  private List<PsiElement> getApplicableExpressions(PsiElement context, Document document, int offset) {
    return getExpressions(context, document, offset).stream()
      .filter(e -> myExpressionConditions.isEmpty() || myExpressionConditions.stream().anyMatch(c -> c.value(e))).toList();
  }

  @Override
  public boolean isApplicable(PsiElement context, Document document, int newOffset) {
    return !getApplicableExpressions(context, document, newOffset).isEmpty();
  }

  @Override
  public void expand(PsiElement context, Editor editor) {
    List<PsiElement> expressions = getApplicableExpressions(context, editor.getDocument(), editor.getCaretModel().getOffset());
    if (expressions.isEmpty()) return;
    // Where several expressions apply, the first is taken here, whereas the platform lets the user
    // pick one from a chooser popup.
    PsiElement expression = myUseTopmostExpression ? getTopmostExpression(expressions.get(0)) : expressions.get(0);
    TemplateImpl template = createTemplate(myLiveTemplate.getString());
    template.addVariable("EXPR", new ConstantNode(expression.getText()), null, false);
    TextRange range = expression.getTextRange();
    editor.getDocument().deleteString(range.getStartOffset(), range.getEndOffset());
    editor.getCaretModel().moveToOffset(range.getStartOffset());
    TemplateManager.getInstance(expression.getProject()).startTemplate(editor, template);
  }
}
