// Stand-in for the platform's ModTemplateBuilder: marks the places a person fills in after a change.
package com.intellij.modcommand;

import com.intellij.psi.PsiElement;

public interface ModTemplateBuilder {
  /** A place holding the element's text, proposed with varValue; it is selected for editing. */
  ModTemplateBuilder field(PsiElement element, String varValue);

  /** A place whose proposed value the expression gives (its other lookups are offered in an editor, which this host has not). */
  default ModTemplateBuilder field(PsiElement element, com.intellij.codeInsight.template.Expression expression) {
    com.intellij.codeInsight.template.Result result = expression.calculateResult(null);
    return field(element, result == null ? element.getText() : result.toString());
  }

  /** A place named varName whose proposed value the expression gives. */
  default ModTemplateBuilder field(PsiElement element, String varName, com.intellij.codeInsight.template.Expression expression) {
    return field(element, expression);
  }

  /** A place repeating what is typed in the place dependantVariableName: it keeps the element's text until then. */
  default ModTemplateBuilder field(PsiElement element, String varName, String dependantVariableName, boolean alwaysStopAt) {
    return this;
  }
}
