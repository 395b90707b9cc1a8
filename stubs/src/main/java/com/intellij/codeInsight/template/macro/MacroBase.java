// Stand-in for the platform's MacroBase: a macro with its name and description, computing its result in one method
// told whether a quick result is wanted.
package com.intellij.codeInsight.template.macro;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;

public abstract class MacroBase extends Macro {
  private final String myName;
  private final String myDescription;

  protected MacroBase(String name, String description) {
    myName = name;
    myDescription = description;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getPresentableName() {
    return myDescription;
  }

  protected abstract Result calculateResult(Expression[] params, ExpressionContext context, boolean quick);

  @Override
  public Result calculateResult(Expression[] params, ExpressionContext context) {
    return calculateResult(params, context, false);
  }

  @Override
  public Result calculateQuickResult(Expression[] params, ExpressionContext context) {
    return calculateResult(params, context, true);
  }
}
