// Stand-in for the platform's MacroCallNode: a template expression that calls a macro with parameter expressions.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;

import java.util.ArrayList;
import java.util.List;

public class MacroCallNode extends Expression {
  private final Macro myMacro;
  private final List<Expression> myParameters = new ArrayList<>();

  public MacroCallNode(Macro macro) {
    myMacro = macro;
  }

  public void addParameter(Expression parameter) {
    myParameters.add(parameter);
  }

  @Override
  public Result calculateResult(ExpressionContext context) {
    return myMacro.calculateResult(myParameters.toArray(new Expression[0]), context);
  }

  @Override
  public LookupElement[] calculateLookupItems(ExpressionContext context) {
    return myMacro.calculateLookupItems(myParameters.toArray(new Expression[0]), context);
  }
}
