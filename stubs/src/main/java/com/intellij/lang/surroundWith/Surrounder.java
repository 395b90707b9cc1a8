// Stand-in for the platform's Surrounder: one "Surround With" choice — whether it applies to the selected elements,
// and wrapping them (giving the range to select afterwards, or where the caret goes).
package com.intellij.lang.surroundWith;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

public interface Surrounder {
  String getTemplateDescription();

  boolean isApplicable(PsiElement[] elements);

  TextRange surroundElements(Project project, Editor editor, PsiElement[] elements) throws IncorrectOperationException;
}
