// Stand-in for the platform's Macro: a named function a template variable's expression calls.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.lookup.LookupElement;

public abstract class Macro {
  public abstract String getName();

  public abstract Result calculateResult(Expression[] params, ExpressionContext context);

  public LookupElement[] calculateLookupItems(Expression[] params, ExpressionContext context) {
    return null;
  }

  /** The name shown in the template editor's macro list. */
  public String getPresentableName() {
    return getName() + "()";
  }

  /** The result while the template is being typed; none by default. */
  public Result calculateQuickResult(Expression[] params, ExpressionContext context) {
    return null;
  }

  /** The value a variable of this macro starts with in the template editor. */
  public String getDefaultValue() {
    return "";
  }

  /** Whether the macro can be used in templates of the context type. */
  public boolean isAcceptableInContext(TemplateContextType context) {
    return true;
  }

  /** How the lookup list of its items takes the keyboard. */
  public com.intellij.codeInsight.lookup.LookupFocusDegree getLookupFocusDegree() {
    return com.intellij.codeInsight.lookup.LookupFocusDegree.FOCUSED;
  }
}
