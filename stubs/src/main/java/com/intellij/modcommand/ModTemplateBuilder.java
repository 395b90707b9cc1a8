// Stand-in for the platform's ModTemplateBuilder: marks the places a person fills in after a change.
package com.intellij.modcommand;

import com.intellij.psi.PsiElement;

public interface ModTemplateBuilder {
  /** A place holding the element's text, proposed with varValue; it is selected for editing. */
  ModTemplateBuilder field(PsiElement element, String varValue);
}
