// Stand-in for the platform's SurroundPostfixTemplateBase: the chosen expression, with the template's head and tail
// around it, is wrapped by the template's surrounder (`if (...) {}`); the caret goes where the surrounder says.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public abstract class SurroundPostfixTemplateBase extends PostfixTemplateWithExpressionSelector {
  protected final PostfixTemplatePsiInfo myPsiInfo;

  protected SurroundPostfixTemplateBase(String name, String descr, PostfixTemplatePsiInfo psiInfo,
                                        PostfixTemplateExpressionSelector selector, PostfixTemplateProvider provider) {
    super(null, name, descr, selector, provider);
    myPsiInfo = psiInfo;
  }

  protected String getHead() {
    return "";
  }

  protected String getTail() {
    return "";
  }

  protected abstract Surrounder getSurrounder();

  /** The expression that stands in the chosen one's place before it is surrounded. */
  protected PsiElement getWrappedExpression(PsiElement expression) {
    return myPsiInfo.createExpression(expression, getHead(), getTail());
  }

  @Override
  protected void expandForChooseExpression(PsiElement expression, Editor editor) {
    PsiElement replaced = expression.replace(getWrappedExpression(expression));
    TextRange range = PostfixTemplatesUtils.surround(getSurrounder(), editor, replaced);
    if (range != null) editor.getCaretModel().moveToOffset(range.getStartOffset());
  }
}
