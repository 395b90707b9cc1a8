// Stand-in for the platform's InplaceVariableIntroducer: an in-place refactoring that introduces a variable for an
// expression and its occurrences; the name is then edited in place.
package com.intellij.refactoring.introduce.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.refactoring.rename.inplace.InplaceRefactoring;

public abstract class InplaceVariableIntroducer<E extends PsiElement> extends InplaceRefactoring {
  protected final String myTitle;
  protected E myExpr;
  protected E[] myOccurrences;

  protected InplaceVariableIntroducer(PsiNamedElement elementToRename, Editor editor, Project project, String title, E[] occurrences, E expr) {
    super(editor, elementToRename, project);
    myTitle = title;
    myOccurrences = occurrences;
    myExpr = expr;
  }

  @Override
  protected String getCommandName() {
    return myTitle;
  }
}
