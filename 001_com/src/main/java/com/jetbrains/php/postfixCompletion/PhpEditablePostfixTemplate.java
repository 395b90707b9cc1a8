/*
 * Defines user-editable PHP postfix templates on top of the platform's editable template base,
 * each carrying a set of expression conditions. The expressions a template is offered for come
 * from PhpPostfixUtils selectors. When myUseTopmostExpression is set, the topmost-expression
 * selector is used. Otherwise every expression at the caret offset is a candidate.
 * getTopmostExpression returns the last expression found at an element's offset, or the element
 * itself when none is found.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateExpressionSelector;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import com.intellij.codeInsight.template.postfix.templates.editable.EditablePostfixTemplateWithMultipleExpressions;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateExpressionCondition;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpEditablePostfixTemplate extends EditablePostfixTemplateWithMultipleExpressions<PostfixTemplateExpressionCondition<PhpExpression>> implements DumbAware {

  /**
   * Takes an already parsed live template, as readExternalTemplate in the provider does when
   * loading a stored template.
   */
  protected PhpEditablePostfixTemplate(@NotNull String templateId,
                                       @NotNull String templateName,
                                       @NotNull TemplateImpl liveTemplate,
                                       @NotNull String example,
                                       @NotNull Set<PostfixTemplateExpressionCondition<PhpExpression>> expressionConditions,
                                       boolean useTopmostExpression,
                                       @NotNull PostfixTemplateProvider provider) {
    super(templateId, templateName, liveTemplate, example, expressionConditions, useTopmostExpression, provider);
  }

  public PhpEditablePostfixTemplate(@NotNull String templateId,
                                    @NotNull String templateName,
                                    @NotNull String templateText,
                                    @NotNull String example,
                                    @NotNull Set<PostfixTemplateExpressionCondition<PhpExpression>> expressionConditions,
                                    boolean useTopmostExpression,
                                    @NotNull PostfixTemplateProvider provider) {
    // createTemplate builds the live template from the raw text before the base constructor
    // receives it.
    super(templateId, templateName, createTemplate(templateText), example, expressionConditions, useTopmostExpression, provider);
  }

  @NotNull
  @Override
  protected PsiElement getTopmostExpression(@NotNull PsiElement element) {
    // Collects every expression at the element's text offset within its file, and the last item of
    // that list is returned as the topmost one.
    final List<PsiElement> expressionsInRange = PhpPostfixUtils
      .getAllExpressionsAtOffset(element.getContainingFile(), element.getTextOffset());
    final PsiElement lastItem = ContainerUtil.getLastItem(expressionsInRange);
    // An empty list falls back to the element itself, so the result is never null.
    return lastItem != null ? lastItem : element;
  }

  @Override
  protected List<PsiElement> getExpressions(@NotNull PsiElement context,
                                            @NotNull Document document,
                                            int offset) {
    // The flag picks either the single topmost expression or all expressions ending at the offset
    // as candidates.
    final PostfixTemplateExpressionSelector selector = myUseTopmostExpression
                                                       ? PhpPostfixUtils.selectorTopmost()
                                                       : PhpPostfixUtils.selectorAllExpressionsWithCurrentOffset();
    return selector.getExpressions(context, document, offset);
  }

  @Override
  public boolean isBuiltin() {
    // Returning false marks these templates as user-created, unlike the fixed instances the
    // provider builds itself.
    return false;
  }
}
