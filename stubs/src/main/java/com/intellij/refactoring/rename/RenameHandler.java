// Stand-in for the platform's RenameHandler: a way of renaming (a dialog, or in place) that says whether it applies to
// the element of a data context.
package com.intellij.refactoring.rename;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.refactoring.RefactoringActionHandler;

public interface RenameHandler extends RefactoringActionHandler {
  boolean isAvailableOnDataContext(DataContext dataContext);
}
