// Stand-in for the platform's ExpressionTypeProvider (extension "com.intellij.codeInsight.typeInfo", by language): what
// "show expression type" shows for the expressions around the caret.
package com.intellij.lang;

import com.intellij.psi.PsiElement;

import java.util.List;

public abstract class ExpressionTypeProvider<T extends PsiElement> {
  /** The type of the expression, as the hint shows it. */
  public abstract String getInformationHint(T element);

  /** What is shown when there is no expression at the caret. */
  public abstract String getErrorHint();

  /** The expressions that hold the element at the caret, the innermost first. */
  public abstract List<T> getExpressionsAt(PsiElement elementAt);

  public boolean hasAdvancedInformation() {
    return false;
  }

  /** More about the expression's type, shown when the hint is asked for again. */
  public String getAdvancedInformationHint(T element) {
    throw new UnsupportedOperationException();
  }
}
