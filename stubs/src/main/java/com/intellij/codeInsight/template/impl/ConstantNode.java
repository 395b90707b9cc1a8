// Stand-in for the platform's ConstantNode: a template expression whose value is fixed text.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;

public class ConstantNode extends Expression {
  private final Result myValue;
  private LookupElement[] myLookupItems = LookupElement.EMPTY_ARRAY;

  public ConstantNode(String value) {
    myValue = new TextResult(value);
  }

  @Override
  public Result calculateResult(ExpressionContext context) {
    return myValue;
  }

  /** Offers the given strings as the variable's variants. */
  public ConstantNode withLookupStrings(java.util.Collection<String> lookupStrings) {
    myLookupItems = lookupStrings.stream().map(LookupElementBuilder::create).toArray(LookupElement[]::new);
    return this;
  }

  public ConstantNode withLookupStrings(String... lookupStrings) {
    return withLookupStrings(java.util.Arrays.asList(lookupStrings));
  }

  @Override
  public LookupElement[] calculateLookupItems(ExpressionContext context) {
    return myLookupItems;
  }
}
